/*
 * Lets the user pick a card color from a dialog of buttons and shows that color as a thumbnail in
 * the settings row. onBindView finds the thumbnail and paints it from the "color_pref" value.
 * onBindDialogView makes each button save its own label under that key, close the dialog and
 * repaint. The row must be bound before any button is pressed, because the click handler repaints
 * the thumbnail.
 */
package org.valneren.remember_me.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.valneren.remember_me.R;

public class ColorPreference extends DialogPreference {

    /**
     * Row view that shows the color; null until onBindView runs, then read by refreshThumbnail.
     */
    private View mThumbnail;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.color_chooser);
    }

    /**
     * Maps the stored name to a card background: "blue", "blue_dark" and "green" each get their
     * own card, and any other value, including the default "red", gets the plain card.
     */
    private void refreshThumbnail() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String color = prefs.getString("color_pref", "red");
        final int drawable;
        // In a layout editor preview the stored value is not consulted and the plain card is
        // shown.
        if (!mThumbnail.isInEditMode()) {
            switch (color) {
                case "blue":
                    drawable = R.drawable.background_card0_blue;
                    break;
                case "blue_dark":
                    drawable = R.drawable.background_card0_blue_dark;
                    break;
                case "green":
                    drawable = R.drawable.background_card0_green;
                    break;
                default:
                    drawable = R.drawable.background_card0;
            }
        } else {
            drawable = R.drawable.background_card0;
        }
        mThumbnail.setBackgroundResource(drawable);
    }

    @Override
    protected void onBindDialogView(View view) {

        // Every child of the chooser layout is cast to Button, so that layout must hold only
        // buttons.
        final ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); ++i) {
            final Button button = (Button) group.getChildAt(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The button label is the stored value, so labels must match the names
                    // refreshThumbnail checks.
                    editor.putString("color_pref", ((Button) view).getText().toString());
                    editor.commit();
                    ColorPreference.this.getDialog().dismiss();
                    // Runs after the commit so that the repaint reads the new value.
                    refreshThumbnail();
                }
            });
        }

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Above API 10 the thumbnail is a child of the row; on older versions the whole row is
        // painted. SettingsActivity uses the same check to decide whether to add the widget
        // layout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mThumbnail = view.findViewById(R.id.thumbnail);
        } else {
            mThumbnail = view;
        }
        refreshThumbnail();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With no title and no OK or Cancel buttons, only the color buttons are left, and they
        // dismiss the dialog themselves.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

}
