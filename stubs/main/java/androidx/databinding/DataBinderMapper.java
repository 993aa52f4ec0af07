// Stand-in for the AndroidX data binding runtime (not served by any registry), written from its
// callers in the app's generated binding classes.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Maps a layout id and its inflated root view(s) to the binding class generated for that layout.
 * One mapper per module; MergedDataBinderMapper asks each in turn.
 */
public abstract class DataBinderMapper {

  public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId);

  public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId);

  /**
   * The layout id for a root tag such as "layout/verse_edit_activity_0", or 0 when unknown.
   */
  public abstract int getLayoutId(String tag);

  public abstract String convertBrIdToString(int id);

  /**
   * The mappers of the modules this one depends on; the merged mapper adds them too.
   */
  public List<DataBinderMapper> collectDependencies() {
    return Collections.emptyList();
  }
}
