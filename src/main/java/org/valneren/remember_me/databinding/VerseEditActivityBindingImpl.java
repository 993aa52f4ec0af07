/*
 * Concrete binding for the verse edit screen, created by the data binding library. The constructor
 * asks ViewDataBinding.mapBindings to fill a 17-slot array of views, using the static id-to-slot
 * table, then hands those slots to the parent constructor in its argument order. A single
 * dirty-flag word tracks whether a rebind is pending. Because nothing is bound to variables or
 * observable fields, a rebind only clears that flag.
 */
package org.valneren.remember_me.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.valneren.remember_me.R;
import org.valneren.remember_me.view.ZoomEditText;
import org.valneren.remember_me.view.ZoomTextView;

/**
 * Holds no data variables; its only state is the pending-rebind flag.
 */
public class VerseEditActivityBindingImpl extends VerseEditActivityBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  /**
   * Maps view ids to their slot in the bindings array; slots 0 and 1 (root and toolbar) are absent
   * here and are filled by mapBindings through other means.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Null means the layout has no included layouts needing their own bindings.
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.layout, 2);
    sViewsWithIds.put(R.id.toolbar_layout, 3);
    sViewsWithIds.put(R.id.shade_bottom, 4);
    sViewsWithIds.put(R.id.progress_bar, 5);
    sViewsWithIds.put(R.id.lbl_reference, 6);
    sViewsWithIds.put(R.id.reference, 7);
    sViewsWithIds.put(R.id.topic, 8);
    sViewsWithIds.put(R.id.source, 9);
    sViewsWithIds.put(R.id.source_spinner, 10);
    sViewsWithIds.put(R.id.passage, 11);
    sViewsWithIds.put(R.id.lbl_committed, 12);
    sViewsWithIds.put(R.id.committed, 13);
    sViewsWithIds.put(R.id.lbl_level, 14);
    sViewsWithIds.put(R.id.level, 15);
    sViewsWithIds.put(R.id.fab, 16);
  }

  // views
  @NonNull
  private final CoordinatorLayout mboundView0;
  /**
   * Starts at -1 (all bits set) so the binding reports pending work even before invalidateAll
   * runs.
   */
  private long mDirtyFlags = -1L;

  public VerseEditActivityBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 17 is the bindings array size, one slot for each index 0 to 16 used below; adding a view
    // with a new slot means raising it.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
  }

  private VerseEditActivityBindingImpl(DataBindingComponent bindingComponent, View root,
                                       Object[] bindings) {
    // Slot numbers must match sViewsWithIds, e.g. R.id.committed is put at 13 and bindings[13] is
    // passed as committed; the local field count is 0, which is why onFieldChange never reacts.
    super(bindingComponent, root, 0
            , (org.valneren.remember_me.view.ZoomEditText) bindings[13]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[16]
            , (android.widget.LinearLayout) bindings[2]
            , (org.valneren.remember_me.view.ZoomTextView) bindings[12]
            , (org.valneren.remember_me.view.ZoomTextView) bindings[14]
            , (org.valneren.remember_me.view.ZoomTextView) bindings[6]
            , (org.valneren.remember_me.view.ZoomEditText) bindings[15]
            , (org.valneren.remember_me.view.ZoomEditText) bindings[11]
            , (android.widget.ProgressBar) bindings[5]
            , (org.valneren.remember_me.view.ZoomEditText) bindings[7]
            , (android.view.View) bindings[4]
            , (org.valneren.remember_me.view.ZoomEditText) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.RelativeLayout) bindings[3]
            , (org.valneren.remember_me.view.ZoomEditText) bindings[8]
    );
    this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
    // Clears the tags on the root and the toolbar, the two views that are not looked up by id.
    this.mboundView0.setTag(null);
    this.toolbar.setTag(null);
    setRootTag(root);
    // Marks the binding dirty and requests a rebind so hasPendingBindings is true until
    // executeBindings runs.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // The flag is read and written only inside synchronized(this), so a UI-thread rebind and a
    // call from another thread see a consistent value.
    synchronized(this) {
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
      // Stores nothing and returns true for every variable id and value.
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Only resets the flag; with no variables there are no view properties to push, so a rebind
      // changes no view.
      mDirtyFlags = 0;
    }
  }
}
