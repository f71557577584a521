/*
 * Concrete binding for the heart-rate test layout, which has no variables or expressions. A static
 * table maps each view's resource id to a slot in a 38-entry array. The public constructor has
 * mapBindings walk the view tree and fill that array. The private constructor casts each slot to
 * its view type and passes it to the parent's positional constructor, then marks the binding
 * dirty. executeBindings only clears that flag.
 */
package com.normerex.tacticalnavigation.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.normerex.tacticalnavigation.R;

public class HeartRateMonitorFragmentTestBindingImpl extends HeartRateMonitorFragmentTestBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // The layout has no included layouts.
    sIncludes = null;
    // Keys are view resource ids; values are slots in the bindings array. There are 37 entries,
    // for slots 1 to 37, and slot 0 is the root, found by its tag.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.bpmSurfaceView, 1);
    sViewsWithIds.put(R.id.informButton, 2);
    sViewsWithIds.put(R.id.progress_container, 3);
    sViewsWithIds.put(R.id.bpmProgressBar, 4);
    sViewsWithIds.put(R.id.bpm_value, 5);
    sViewsWithIds.put(R.id.heart_image, 6);
    sViewsWithIds.put(R.id.textView4, 7);
    sViewsWithIds.put(R.id.low_avg_container, 8);
    sViewsWithIds.put(R.id.textView2, 9);
    sViewsWithIds.put(R.id.textView7, 10);
    sViewsWithIds.put(R.id.textView11, 11);
    sViewsWithIds.put(R.id.lowBpm, 12);
    sViewsWithIds.put(R.id.highBpm, 13);
    sViewsWithIds.put(R.id.textView9, 14);
    sViewsWithIds.put(R.id.textView5, 15);
    sViewsWithIds.put(R.id.avgBpm, 16);
    sViewsWithIds.put(R.id.textView, 17);
    sViewsWithIds.put(R.id.average_healthy_container, 18);
    sViewsWithIds.put(R.id.textView13, 19);
    sViewsWithIds.put(R.id.textView15, 20);
    sViewsWithIds.put(R.id.healthyCursor, 21);
    sViewsWithIds.put(R.id.healthyMinText, 22);
    sViewsWithIds.put(R.id.textView22, 23);
    sViewsWithIds.put(R.id.maximumCursor, 24);
    sViewsWithIds.put(R.id.maximumMinText, 25);
    sViewsWithIds.put(R.id.textView23, 26);
    sViewsWithIds.put(R.id.dangerCursor, 27);
    sViewsWithIds.put(R.id.dangerMinText, 28);
    sViewsWithIds.put(R.id.textView24, 29);
    sViewsWithIds.put(R.id.textView14, 30);
    // For example, R.id.averageCursor maps to 31. mapBindings stores that view in bindings[31],
    // which becomes the first constructor argument, averageCursor.
    sViewsWithIds.put(R.id.averageCursor, 31);
    sViewsWithIds.put(R.id.averageMinText, 32);
    sViewsWithIds.put(R.id.textView21, 33);
    sViewsWithIds.put(R.id.textView16, 34);
    sViewsWithIds.put(R.id.start_button, 35);
    sViewsWithIds.put(R.id.info_container, 36);
    sViewsWithIds.put(R.id.info_label, 37);
  }

  /**
   * Starts nonzero so pending work is reported before the first invalidateAll.
   */
  private long mDirtyFlags = -1L;

  public HeartRateMonitorFragmentTestBindingImpl(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 38 is the array size: the root plus the 37 views in sViewsWithIds. It must grow if an entry
    // is added there.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 38, sIncludes, sViewsWithIds));
  }
  private HeartRateMonitorFragmentTestBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Each cast must match the view's actual class in the layout, or construction throws
    // ClassCastException. Argument order follows the parent constructor, so the slot numbers here
    // look unordered.
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[31]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[18]
        , (android.widget.TextView) bindings[32]
        , (android.widget.TextView) bindings[16]
        , (android.widget.ProgressBar) bindings[4]
        , (android.view.SurfaceView) bindings[1]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[27]
        , (android.widget.TextView) bindings[28]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[21]
        , (android.widget.TextView) bindings[22]
        , (android.widget.ImageView) bindings[6]
        , (android.widget.TextView) bindings[13]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[36]
        , (android.widget.TextView) bindings[37]
        , (android.widget.TextView) bindings[2]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
        , (android.widget.TextView) bindings[12]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[24]
        , (android.widget.TextView) bindings[25]
        , (androidx.cardview.widget.CardView) bindings[3]
        , (android.widget.Button) bindings[35]
        , (android.widget.TextView) bindings[17]
        , (android.widget.TextView) bindings[11]
        , (android.widget.TextView) bindings[19]
        , (android.widget.TextView) bindings[30]
        , (android.widget.TextView) bindings[20]
        , (android.widget.TextView) bindings[34]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[33]
        , (android.widget.TextView) bindings[23]
        , (android.widget.TextView) bindings[26]
        , (android.widget.TextView) bindings[29]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[15]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[14]
        );
    // Clears the root's tag after mapBindings has used it to locate slot 0.
    this.fragmentTestRoot.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only flag used; it just marks that a rebind is due.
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
    boolean variableSet = true;
      // No variables exist, so the value is ignored and true is returned for any id.
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are tracked, so no change ever triggers a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // With no expressions to evaluate, clearing the flag completes the rebind, and
      // hasPendingBindings then returns false.
      mDirtyFlags = 0;
    }
  }
}
