/*
 * Binds the heart-rate instruction layout to typed view fields and holds no variables. The
 * constructor maps the root and the three id'd views into a four-slot array, passes the three id'd
 * views to the superclass and keeps the root, then marks everything dirty. setVariable,
 * onFieldChange and executeBindings change nothing on screen, so mDirtyFlags only records whether
 * a rebind is pending.
 */
package com.normerex.tacticalnavigation.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.normerex.tacticalnavigation.R;

/**
 * Maps the three view ids to slots 1 to 3; slot 0 is the unnamed root. mDirtyFlags follows the
 * same -1, 1, 0 cycle as the other bindings.
 */
public class HeartRateMonitorFragmentInstructionBindingImpl extends HeartRateMonitorFragmentInstructionBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.imageIntegration, 1);
    sViewsWithIds.put(R.id.labelText1, 2);
    sViewsWithIds.put(R.id.buttonNext, 3);
  }

  // views
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  /**
   * Starting nonzero makes hasPendingBindings report true from construction, before invalidateAll
   * sets the flag to 1.
   */
  private long mDirtyFlags = -1L;

  public HeartRateMonitorFragmentInstructionBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 4 slots are the root plus 3 ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private HeartRateMonitorFragmentInstructionBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Arguments follow the superclass parameter order: buttonNext, imageIntegration, labelText1.
    super(bindingComponent, root, 0
        , (android.widget.Button) bindings[3]
        , (android.widget.ImageView) bindings[1]
        , (android.widget.TextView) bindings[2]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Any nonzero value means a rebind is pending; requestRebind leads to executeBindings,
        // which sets it back to 0.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // There are no layout variables, so any id returns true and nothing is stored.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are bound, so a change never asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // With nothing to bind, clearing the flags is the whole rebind and makes hasPendingBindings
      // false.
      mDirtyFlags = 0;
    }
  }
}
