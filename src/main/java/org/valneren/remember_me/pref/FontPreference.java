/*
 * Cycles the typeface of its own summary text through Constants.FONTS, saving the index under
 * "font" each time the row is tapped. onCreateView applies the stored font and installs a touch
 * listener. On each finger lift, toggleTypeface advances the index, applies the font and persists
 * the index.
 */
package org.valneren.remember_me.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.valneren.remember_me.Constants;
import org.valneren.remember_me.view.FontCacheSpan;

public class FontPreference extends Preference {

    private SharedPreferences mPrefs;

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * Advances the index with wraparound: with three fonts, a stored 2 becomes 0.
     */
    private void toggleTypeface(TextView textView) {
        int whichFont = mPrefs.getInt("font", 0);
        whichFont = (whichFont + 1) % Constants.FONTS.length;
        textView.setTypeface(FontCacheSpan.get(Constants.FONTS[whichFont], getContext()));
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("font", whichFont);
        editor.commit();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Defaults to index 0; any stored index must be below Constants.FONTS.length.
        int fontIndex = mPrefs.getInt("font", 0);
        final TextView summary = view.findViewById(android.R.id.summary);
        summary.setTypeface(FontCacheSpan.get(Constants.FONTS[fontIndex], getContext()));
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On lifting the finger: a scroll cancels the touch instead.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toggleTypeface(summary);
                    // Not consuming the event leaves the row's normal click handling in place.
                    return false;
                }
                return false;
            }
        });
        return view;
    }

}
