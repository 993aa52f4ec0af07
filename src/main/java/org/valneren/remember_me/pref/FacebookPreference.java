/*
 * A checkbox preference that, on Gingerbread and later, uses its own row layout, moves the
 * checkbox to the right and flips the checked state when the widget frame is tapped.
 */
package org.valneren.remember_me.pref;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.valneren.remember_me.R;

public class FacebookPreference extends CheckBoxPreference {

    public FacebookPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Older releases keep the default layout, and onCreateView still looks up the checkbox and
        // widget_frame ids, so any layout used must contain both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            setLayoutResource(R.layout.facebook_pref);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        View view = super.onCreateView(parent);
        // These wrap-content, right-gravity params replace the checkbox's own, assuming its parent
        // is a LinearLayout.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        view.findViewById(android.R.id.checkbox).setLayoutParams(params);
        view.findViewById(android.R.id.widget_frame).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(final View v) {
                // Each tap on the frame inverts the current value once.
                setChecked(!isChecked());
            }
        });
        return view;
    }
    
}
