// Stand-in for the AndroidX data binding runtime (not served by any registry), written from its
// callers in the app's generated binding classes.
package androidx.databinding;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Entry point of data binding: inflates or sets a layout and returns the binding that the app's
 * merged mapper (androidx.databinding.DataBinderMapperImpl) creates for its root view.
 */
public class DataBindingUtil {

  private static final String DEBUG_TAG = "rm.DataBindingUtil";

  private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

  // The app never sets a default component, so the bindings get null.
  private static final DataBindingComponent sDefaultComponent = null;

  private DataBindingUtil() {
  }

  /**
   * Always null in this stub, which has no setDefaultComponent. AndroidX returns whatever
   * setDefaultComponent last stored.
   */
  public static DataBindingComponent getDefaultComponent() {
    return sDefaultComponent;
  }

  /**
   * Sets the activity's content view to the layout and binds the view(s) added to the content
   * frame.
   */
  public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
    activity.setContentView(layoutId);
    View decorView = activity.getWindow().getDecorView();
    ViewGroup contentView = decorView.findViewById(android.R.id.content);
    return bindToAddedViews(sDefaultComponent, contentView, 0, layoutId);
  }

  /**
   * Inflates the layout and binds it; when attached to a parent, binds the children it added.
   */
  public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
      ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
    final boolean useChildren = parent != null && attachToParent;
    final int startChildren = useChildren ? parent.getChildCount() : 0;
    final View view = inflater.inflate(layoutId, parent, attachToParent);
    if (useChildren) {
      return bindToAddedViews(bindingComponent, parent, startChildren, layoutId);
    }
    return bind(bindingComponent, view, layoutId);
  }

  @SuppressWarnings("unchecked")
  static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root,
      int layoutId) {
    T binding = (T) sMapper.getDataBinder(bindingComponent, root, layoutId);
    // This stub logs each bind, which AndroidX's DataBindingUtil does not.
    Log.v(DEBUG_TAG, "bind " + root.getClass().getSimpleName() + " -> "
        + (binding == null ? null : binding.getClass().getName()));
    return binding;
  }

  @SuppressWarnings("unchecked")
  static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View[] roots,
      int layoutId) {
    return (T) sMapper.getDataBinder(bindingComponent, roots, layoutId);
  }

  private static <T extends ViewDataBinding> T bindToAddedViews(DataBindingComponent component,
      ViewGroup parent, int startChildren, int layoutId) {
    final int endChildren = parent.getChildCount();
    final int childrenAdded = endChildren - startChildren;
    if (childrenAdded == 1) {
      return bind(component, parent.getChildAt(endChildren - 1), layoutId);
    }
    // A layout with a <merge> root adds several views.
    final View[] children = new View[childrenAdded];
    for (int i = 0; i < childrenAdded; i++) {
      children[i] = parent.getChildAt(i + startChildren);
    }
    return bind(component, children, layoutId);
  }
}
