// Stand-in for the AndroidX data binding runtime (not served by any registry), written from its
// callers in the app's generated binding classes.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the generated bindings: finds the bound views of an inflated layout once (mapBindings)
 * and runs the subclass's executeBindings on the UI thread whenever a rebind is requested.
 */
public abstract class ViewDataBinding {

  private static final String BINDING_TAG_PREFIX = "binding_";
  private static final String LAYOUT_TAG_PREFIX = "layout";

  // Root view -> its binding (the real runtime keeps it in a view tag under R.id.dataBinding).
  private static final Map<View, ViewDataBinding> sBindings = new WeakHashMap<>();

  private final View mRoot;
  private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
  private boolean mPendingRebind;
  private boolean mIsExecutingPendingBindings;

  private final Runnable mRebindRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (ViewDataBinding.this) {
        mPendingRebind = false;
      }
      if (!mRoot.isAttachedToWindow()) {
        // Binds once the root is attached.
        mRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            executePendingBindings();
          }

          @Override
          public void onViewDetachedFromWindow(View v) {
          }
        });
        return;
      }
      executePendingBindings();
    }
  };

  /**
   * Views of an included bound layout. None of the app's layouts include one (its bindings pass
   * null), so this stand-in carries the type only.
   */
  protected static class IncludedLayouts {
  }

  protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    // localFieldCount is the number of observable fields; the app's bindings have none. The
    // component is only checked: the app has no binding adapters that would use it.
    checkAndCastToBindingComponent(bindingComponent);
    mRoot = root;
  }

  public abstract void invalidateAll();

  public abstract boolean hasPendingBindings();

  public abstract boolean setVariable(int variableId, Object value);

  /**
   * Called when an observed field changes; no field is observed by the app's bindings.
   */
  protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

  protected abstract void executeBindings();

  public View getRoot() {
    return mRoot;
  }

  /**
   * Runs the pending bindings now, on the calling (UI) thread.
   */
  public void executePendingBindings() {
    if (mIsExecutingPendingBindings) {
      requestRebind();
      return;
    }
    if (!hasPendingBindings()) {
      return;
    }
    mIsExecutingPendingBindings = true;
    try {
      executeBindings();
    } finally {
      mIsExecutingPendingBindings = false;
    }
  }

  /**
   * Schedules executePendingBindings on the UI thread; several requests give one pass.
   */
  protected void requestRebind() {
    synchronized (this) {
      if (mPendingRebind) {
        return;
      }
      mPendingRebind = true;
    }
    // This stub always posts to a main-thread Handler, while AndroidX uses a Choreographer frame
    // callback on API 16 and up.
    mUIThreadHandler.post(mRebindRunnable);
  }

  protected void setRootTag(View view) {
    synchronized (sBindings) {
      sBindings.put(view, this);
    }
  }

  static ViewDataBinding getBinding(View view) {
    if (view == null) {
      return null;
    }
    synchronized (sBindings) {
      return sBindings.get(view);
    }
  }

  protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
    return DataBindingUtil.bind(checkAndCastToBindingComponent(bindingComponent), view, layoutId);
  }

  protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater,
      int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
    return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
        checkAndCastToBindingComponent(bindingComponent));
  }

  private static DataBindingComponent checkAndCastToBindingComponent(Object bindingComponent) {
    if (bindingComponent == null) {
      return null;
    }
    if (!(bindingComponent instanceof DataBindingComponent)) {
      throw new IllegalArgumentException("The provided bindingComponent parameter must"
          + " be an instance of DataBindingComponent.");
    }
    return (DataBindingComponent) bindingComponent;
  }

  /**
   * Walks the view tree under root and returns its bound views: slot N holds the root tagged
   * "layout/..._N" or the view tagged "binding_N", and the slots of viewsWithIds hold the views
   * with those ids.
   */
  protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
      int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
    if (includes != null) {
      // The AndroidX runtime fills the slots of included bound layouts, while this stub throws
      // instead.
      throw new UnsupportedOperationException("included bound layouts are not supported");
    }
    Object[] bindings = new Object[numBindings];
    mapBindings(root, bindings, viewsWithIds, true);
    return bindings;
  }

  private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
      boolean isRoot) {
    if (getBinding(view) != null) {
      // Already the root of another binding.
      return;
    }
    final Object objTag = view.getTag();
    final String tag = (objTag instanceof String) ? (String) objTag : null;
    boolean isBound = false;
    if (isRoot && tag != null && tag.startsWith(LAYOUT_TAG_PREFIX)) {
      final int index = parseTagInt(tag, tag.lastIndexOf('_') + 1);
      if (index >= 0) {
        if (bindings[index] == null) {
          bindings[index] = view;
        }
        isBound = true;
      }
    } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
      final int index = parseTagInt(tag, BINDING_TAG_PREFIX.length());
      if (index >= 0) {
        if (bindings[index] == null) {
          bindings[index] = view;
        }
        isBound = true;
      }
    }
    if (!isBound && viewsWithIds != null) {
      final int id = view.getId();
      if (id > 0) {
        final int index = viewsWithIds.get(id, -1);
        if (index >= 0 && bindings[index] == null) {
          bindings[index] = view;
        }
      }
    }
    if (view instanceof ViewGroup) {
      final ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        mapBindings(viewGroup.getChildAt(i), bindings, viewsWithIds, false);
      }
    }
  }

  /**
   * The number at the end of a tag from start on, or -1 when it is not a number.
   */
  private static int parseTagInt(String tag, int start) {
    if (start <= 0 || start >= tag.length()) {
      return -1;
    }
    int value = 0;
    for (int i = start; i < tag.length(); i++) {
      final char c = tag.charAt(i);
      if (c < '0' || c > '9') {
        return -1;
      }
      value = value * 10 + (c - '0');
    }
    return value;
  }
}
