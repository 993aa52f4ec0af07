/*
 * Typed access to every view of the verse_edit_activity layout, built on the data binding
 * library's ViewDataBinding. Each public field holds one view, passed in through the protected
 * constructor by a generated subclass that locates the views. The static bind and inflate methods
 * are the entry points: the two without a component argument fill in DataBindingUtil's default
 * component and delegate to the deprecated overloads. Those overloads pass the fixed layout id
 * R.layout.verse_edit_activity to the library and cast its result to this type.
 */
package org.valneren.remember_me.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.valneren.remember_me.R;
import org.valneren.remember_me.view.ZoomEditText;
import org.valneren.remember_me.view.ZoomTextView;

/**
 * Abstract holder whose fields are final and set once in the constructor, so a binding always
 * refers to the same view objects for its whole life.
 */
public abstract class VerseEditActivityBinding extends ViewDataBinding {
  @NonNull
  public final ZoomEditText committed;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ZoomTextView lblCommitted;

  @NonNull
  public final ZoomTextView lblLevel;

  @NonNull
  public final ZoomTextView lblReference;

  @NonNull
  public final ZoomEditText level;

  @NonNull
  public final ZoomEditText passage;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ZoomEditText reference;

  @NonNull
  public final View shadeBottom;

  @NonNull
  public final ZoomEditText source;

  @NonNull
  public final ImageView sourceSpinner;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RelativeLayout toolbarLayout;

  @NonNull
  public final ZoomEditText topic;

  /**
   * The views arrive in alphabetical order of field name, not in layout order; a subclass must
   * pass them in exactly this sequence, since several neighbours share a type (ZoomEditText,
   * ZoomTextView) and a swapped argument would still compile.
   */
  protected VerseEditActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ZoomEditText committed, FloatingActionButton fab, LinearLayout layout,
      ZoomTextView lblCommitted, ZoomTextView lblLevel, ZoomTextView lblReference,
      ZoomEditText level, ZoomEditText passage, ProgressBar progressBar, ZoomEditText reference,
      View shadeBottom, ZoomEditText source, ImageView sourceSpinner, Toolbar toolbar,
      RelativeLayout toolbarLayout, ZoomEditText topic) {
    // The int passed to ViewDataBinding is the number of observable local fields the binding
    // tracks; the bound state and callbacks live in the superclass.
    super(_bindingComponent, _root, _localFieldCount);
    this.committed = committed;
    this.fab = fab;
    this.layout = layout;
    this.lblCommitted = lblCommitted;
    this.lblLevel = lblLevel;
    this.lblReference = lblReference;
    this.level = level;
    this.passage = passage;
    this.progressBar = progressBar;
    this.reference = reference;
    this.shadeBottom = shadeBottom;
    this.source = source;
    this.sourceSpinner = sourceSpinner;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.topic = topic;
  }

  /**
   * Attaches to a view that was already inflated from verse_edit_activity rather than inflating a
   * new one.
   */
  public static VerseEditActivityBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static VerseEditActivityBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Routes through ViewDataBinding's static bind with this layout id; the cast holds only if the
    // library maps that id to a subclass of this type.
    return (VerseEditActivityBinding)bind(component, view, R.layout.verse_edit_activity);
  }

  @NonNull
  public static VerseEditActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same arguments as LayoutInflater.inflate: when attachToRoot is true the new tree is added to
   * root, otherwise root only supplies layout parameters.
   */
  @NonNull
  public static VerseEditActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static VerseEditActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (VerseEditActivityBinding)ViewDataBinding.inflateInternal(inflater, R.layout.verse_edit_activity, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static VerseEditActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Uses a null root and no attaching, so the inflated tree stands alone until the caller adds
    // it to a parent.
    return (VerseEditActivityBinding)ViewDataBinding.inflateInternal(inflater, R.layout.verse_edit_activity, null, false, component);
  }
}
