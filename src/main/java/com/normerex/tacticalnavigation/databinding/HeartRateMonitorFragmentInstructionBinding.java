/*
 * Typed binding for the heart_rate_monitor_fragment_instruction layout, exposing a button, an
 * image and a text view as final fields set once in the constructor. The two public inflate
 * overloads and the single-argument bind pass DataBindingUtil's default component to deprecated
 * overloads that take one. Those resolve the layout through ViewDataBinding using its resource id.
 * Callers can inflate with a parent, inflate without one, or wrap a view that already exists.
 */
package com.normerex.tacticalnavigation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.normerex.tacticalnavigation.R;

public abstract class HeartRateMonitorFragmentInstructionBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonNext;

  @NonNull
  public final ImageView imageIntegration;

  @NonNull
  public final TextView labelText1;

  /**
   * The views arrive as positional arguments in this exact order, so a subclass must pass them as
   * button, image, then text view.
   */
  protected HeartRateMonitorFragmentInstructionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button buttonNext, ImageView imageIntegration, TextView labelText1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonNext = buttonNext;
    this.imageIntegration = imageIntegration;
    this.labelText1 = labelText1;
  }

  @NonNull
  public static HeartRateMonitorFragmentInstructionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component so callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeartRateMonitorFragmentInstructionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // With attachToRoot true the new tree is added to root; otherwise root only supplies layout
    // parameters.
    return ViewDataBinding.<HeartRateMonitorFragmentInstructionBinding>inflateInternal(inflater, R.layout.heart_rate_monitor_fragment_instruction, root, attachToRoot, component);
  }

  @NonNull
  public static HeartRateMonitorFragmentInstructionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, through the overload below.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeartRateMonitorFragmentInstructionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and no attaching, the root view has no parent layout parameters until it
    // is added somewhere.
    return ViewDataBinding.<HeartRateMonitorFragmentInstructionBinding>inflateInternal(inflater, R.layout.heart_rate_monitor_fragment_instruction, null, false, component);
  }

  public static HeartRateMonitorFragmentInstructionBinding bind(@NonNull View view) {
    // For a view that is already inflated, such as one returned from a fragment's onCreateView.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HeartRateMonitorFragmentInstructionBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes view is this layout's root.
    return (HeartRateMonitorFragmentInstructionBinding)bind(component, view, R.layout.heart_rate_monitor_fragment_instruction);
  }
}
