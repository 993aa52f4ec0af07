/*
 * Toolbar whose background layers the theme's primary color under a shade drawable. The background
 * is set when the toolbar is inflated from XML outside the layout editor.
 */
package org.valneren.remember_me.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import org.valneren.remember_me.R;
import org.valneren.remember_me.utils.Tools;

public class ThemedToolbar extends Toolbar {

	public ThemedToolbar(Context context) {
		super(context);
	}

	public static Drawable createBgToolbar(Context context) {
		// If the primary color equals the white color resource, no layered background is built and
		// the toolbar gets a null background.
		if (Tools.getColorFromAttr(context, R.attr.colorPrimary) == context.getResources().getColor(R.color.white)) {
			return null;
		}
		Drawable[] layers = new Drawable[2];
		layers[0] = new ColorDrawable(Tools.getColorFromAttr(context, R.attr.colorPrimary));
		layers[1] = context.getResources().getDrawable(R.drawable.bg_toolbar_shade);
		return new LayerDrawable(layers);
	}

	public ThemedToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		// setBackground exists only from Jelly Bean on; older versions set the same drawable
		// through the older setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(createBgToolbar(context));
		} else {
			setBackgroundDrawable(createBgToolbar(context));
		}
	}
}
