/*
 * Typed binding for the heart_rate_monitor_activity_main layout, exposing its single fragment
 * container as a field. The inflate overloads without a component pass DataBindingUtil's default
 * component to the overloads that take one. Those call ViewDataBinding.inflateInternal with this
 * layout's resource id. bind wraps a view that is already inflated in the same way.
 * HeartRateMonitorActivityMainBindingImpl supplies the concrete view and the rebind logic.
 */
package com.normerex.tacticalnavigation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.normerex.tacticalnavigation.R;

public abstract class HeartRateMonitorActivityMainBinding extends ViewDataBinding {
  /**
   * The layout's root view, which the subclass passes in from binding slot 0.
   */
  @NonNull
  public final FragmentContainerView navHostFragment;

  /**
   * _localFieldCount is the number of observable fields tracked; the subclass passes 0.
   */
  protected HeartRateMonitorActivityMainBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FragmentContainerView navHostFragment) {
    super(_bindingComponent, _root, _localFieldCount);
    this.navHostFragment = navHostFragment;
  }

  @NonNull
  public static HeartRateMonitorActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeartRateMonitorActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated tree is added to root. With false, root only supplies
    // layout parameters.
    return ViewDataBinding.<HeartRateMonitorActivityMainBinding>inflateInternal(inflater, R.layout.heart_rate_monitor_activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static HeartRateMonitorActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeartRateMonitorActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the view is detached and gets no parent layout parameters.
    return ViewDataBinding.<HeartRateMonitorActivityMainBinding>inflateInternal(inflater, R.layout.heart_rate_monitor_activity_main, null, false, component);
  }

  public static HeartRateMonitorActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HeartRateMonitorActivityMainBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes view is the root of this layout; another layout's view would yield a
    // different binding type.
    return (HeartRateMonitorActivityMainBinding)bind(component, view, R.layout.heart_rate_monitor_activity_main);
  }
}
