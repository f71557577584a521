/*
 * Typed binding for the heart_rate_monitor_fragment_test layout, exposing 37 views as public final
 * fields: containers, cursors, labels, a progress bar, a surface view, an image and a start
 * button. The constructor takes each view as a positional argument in the fields' alphabetical
 * order and stores it once. HeartRateMonitorFragmentTestBindingImpl supplies them from its
 * bindings array. The inflate overloads without a component pass DataBindingUtil's default
 * component to the ones that take it, which inflate by this layout's resource id. bind wraps a
 * view that already exists the same way.
 */
package com.normerex.tacticalnavigation.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.normerex.tacticalnavigation.R;

public abstract class HeartRateMonitorFragmentTestBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout averageCursor;

  @NonNull
  public final ConstraintLayout averageHealthyContainer;

  @NonNull
  public final TextView averageMinText;

  @NonNull
  public final TextView avgBpm;

  @NonNull
  public final ProgressBar bpmProgressBar;

  /**
   * A SurfaceView draws into its own surface, which exists only between the surface-created and
   * surface-destroyed callbacks. Code drawing on it must wait for that window.
   */
  @NonNull
  public final SurfaceView bpmSurfaceView;

  /**
   * An AppCompatTextView rather than a plain TextView, from slot 5.
   */
  @NonNull
  public final AppCompatTextView bpmValue;

  @NonNull
  public final ConstraintLayout dangerCursor;

  @NonNull
  public final TextView dangerMinText;

  /**
   * The root of the layout, from slot 0; it is the only view the subclass finds through its tag
   * rather than its id.
   */
  @NonNull
  public final ConstraintLayout fragmentTestRoot;

  @NonNull
  public final ConstraintLayout healthyCursor;

  @NonNull
  public final TextView healthyMinText;

  @NonNull
  public final ImageView heartImage;

  @NonNull
  public final TextView highBpm;

  @NonNull
  public final ConstraintLayout infoContainer;

  @NonNull
  public final TextView infoLabel;

  @NonNull
  public final TextView informButton;

  @NonNull
  public final ConstraintLayout lowAvgContainer;

  @NonNull
  public final TextView lowBpm;

  @NonNull
  public final ConstraintLayout maximumCursor;

  @NonNull
  public final TextView maximumMinText;

  /**
   * A CardView wrapping the progress area, from slot 3.
   */
  @NonNull
  public final CardView progressContainer;

  /**
   * Filled from slot 35.
   */
  @NonNull
  public final Button startButton;

  /**
   * The numbered text view fields take their names straight from their layout ids; the number in a
   * name is not its binding slot, for example textView2 comes from slot 9.
   */
  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView16;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView21;

  @NonNull
  public final TextView textView22;

  @NonNull
  public final TextView textView23;

  @NonNull
  public final TextView textView24;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView9;

  /**
   * Parameters are positional and must match the subclass's argument order one to one. Adding,
   * removing or renaming a view in the layout means changing this list, the field list and the
   * subclass's slot casts together.
   */
  protected HeartRateMonitorFragmentTestBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ConstraintLayout averageCursor,
      ConstraintLayout averageHealthyContainer, TextView averageMinText, TextView avgBpm,
      ProgressBar bpmProgressBar, SurfaceView bpmSurfaceView, AppCompatTextView bpmValue,
      ConstraintLayout dangerCursor, TextView dangerMinText, ConstraintLayout fragmentTestRoot,
      ConstraintLayout healthyCursor, TextView healthyMinText, ImageView heartImage, TextView highBpm,
      ConstraintLayout infoContainer, TextView infoLabel, TextView informButton,
      ConstraintLayout lowAvgContainer, TextView lowBpm, ConstraintLayout maximumCursor,
      TextView maximumMinText, CardView progressContainer, Button startButton, TextView textView,
      TextView textView11, TextView textView13, TextView textView14, TextView textView15,
      TextView textView16, TextView textView2, TextView textView21, TextView textView22,
      TextView textView23, TextView textView24, TextView textView4, TextView textView5,
      TextView textView7, TextView textView9) {
    // _localFieldCount is the number of observable fields tracked; the subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.averageCursor = averageCursor;
    this.averageHealthyContainer = averageHealthyContainer;
    this.averageMinText = averageMinText;
    this.avgBpm = avgBpm;
    this.bpmProgressBar = bpmProgressBar;
    this.bpmSurfaceView = bpmSurfaceView;
    this.bpmValue = bpmValue;
    this.dangerCursor = dangerCursor;
    this.dangerMinText = dangerMinText;
    this.fragmentTestRoot = fragmentTestRoot;
    this.healthyCursor = healthyCursor;
    this.healthyMinText = healthyMinText;
    this.heartImage = heartImage;
    this.highBpm = highBpm;
    this.infoContainer = infoContainer;
    this.infoLabel = infoLabel;
    this.informButton = informButton;
    this.lowAvgContainer = lowAvgContainer;
    this.lowBpm = lowBpm;
    this.maximumCursor = maximumCursor;
    this.maximumMinText = maximumMinText;
    this.progressContainer = progressContainer;
    this.startButton = startButton;
    this.textView = textView;
    this.textView11 = textView11;
    this.textView13 = textView13;
    this.textView14 = textView14;
    this.textView15 = textView15;
    this.textView16 = textView16;
    this.textView2 = textView2;
    this.textView21 = textView21;
    this.textView22 = textView22;
    this.textView23 = textView23;
    this.textView24 = textView24;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView7 = textView7;
    this.textView9 = textView9;
  }

  @NonNull
  public static HeartRateMonitorFragmentTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeartRateMonitorFragmentTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated tree is added to root; otherwise root only provides
    // layout parameters.
    return ViewDataBinding.<HeartRateMonitorFragmentTestBinding>inflateInternal(inflater, R.layout.heart_rate_monitor_fragment_test, root, attachToRoot, component);
  }

  @NonNull
  public static HeartRateMonitorFragmentTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, through the overload below.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeartRateMonitorFragmentTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent the returned root is detached and has no parent layout parameters.
    return ViewDataBinding.<HeartRateMonitorFragmentTestBinding>inflateInternal(inflater, R.layout.heart_rate_monitor_fragment_test, null, false, component);
  }

  public static HeartRateMonitorFragmentTestBinding bind(@NonNull View view) {
    // For a view already inflated from this layout, for example in a fragment's onViewCreated.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HeartRateMonitorFragmentTestBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes view is this layout's root; a view from another layout would give a
    // different binding type.
    return (HeartRateMonitorFragmentTestBinding)bind(component, view, R.layout.heart_rate_monitor_fragment_test);
  }
}
