/*
 * Shows the themes as radio buttons and checks the one stored under "theme_pref". When a new one
 * is chosen, it saves that index and restarts the app from MainActivity in a fresh task, clearing
 * the old stack. Radio buttons sit at even child positions of the group, which is how indexes map
 * to themes in both directions.
 */
package org.valneren.remember_me.pref;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import org.valneren.remember_me.R;
import org.valneren.remember_me.main.MainActivity;
import org.valneren.remember_me.view.ZoomActivity;

public class ThemeActivity extends ZoomActivity {
	
    private static final String DEBUG_TAG = "rm.ThemeActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final RadioGroup radioGroup = findViewById(R.id.radio_group);
        // 3 is used when the key is missing or holds a non-int value.
        int themeIndex = 3;
        try {
        	themeIndex = mPrefs.getInt("theme_pref", 3);
        } catch (ClassCastException e) {
        	Log.v(DEBUG_TAG, e.toString());
        }
        // Check correct radio button for currently selected theme, according to prefs
        RadioButton whichButton = (RadioButton) radioGroup.getChildAt(themeIndex * 2);
        // Theme n is child 2n because buttons occupy the even positions: theme 3 checks child 6.
        whichButton.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// -1 means the selection was cleared, so nothing is saved.
				if (checkedId == -1) {
					return;
				}
				final View checkedRadioButton = findViewById(checkedId);
				int index = group.indexOfChild(checkedRadioButton);
				// Reverses the mapping: child 6 gives theme 3.
				int position = index / 2;
	        	SharedPreferences.Editor editor = mPrefs.edit();
		        editor.putInt("theme_pref", position);
		        // Committed before the relaunch so the restarted app reads the new theme.
		        editor.commit();
	        	finish();
				// Start from root activity and go back upward in the stack; purging any intermediate activities
			    Intent i = new Intent(ThemeActivity.this, MainActivity.class);
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(i);
			    overridePendingTransition(R.anim.fade_in, R.anim.hold);
			}
        });
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Every entry fades in while the previous screen holds.
    	overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

}
