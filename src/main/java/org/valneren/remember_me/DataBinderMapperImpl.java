/*
 * Maps layout ids and root-view tags to generated data-binding classes for this module, where
 * verse_edit_activity is the only layout. getDataBinder turns the layout id into an internal
 * number, checks the root view's tag and builds VerseEditActivityBindingImpl. getLayoutId maps a
 * tag back to the layout id. collectDependencies adds the library's base-adapters mapper.
 */
package org.valneren.remember_me;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.valneren.remember_me.databinding.VerseEditActivityBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * A SparseIntArray returns 0 for absent keys, so 0 here means the layout does not belong to this
   * module.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  private static final int LAYOUT_VERSEEDITACTIVITY = 1;

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.valneren.remember_me.R.layout.verse_edit_activity, LAYOUT_VERSEEDITACTIVITY);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For any layout outside this module the method returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_VERSEEDITACTIVITY: {
          // The tag must match exactly, including the "_0" suffix; any other tag throws rather
          // than returning null.
          if("layout/verse_edit_activity_0".equals(tag)) {
            return new VerseEditActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for verse_edit_activity is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag yields 0, which callers read as "no layout".
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, as "_all"; any other id gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/verse_edit_activity_0", org.valneren.remember_me.R.layout.verse_edit_activity);
    }
  }
}
