/*
 * EditTextPreference that, below API 11, colors the dialog message with R.color.text_primary
 * before the normal binding.
 */
package org.valneren.remember_me.pref;

import android.content.Context;
import android.os.Build;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.valneren.remember_me.R;

public class ThemedEditTextPreference extends EditTextPreference {

	public ThemedEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Color the dialog message text on older platform versions
			TextView messageTextView = view.findViewById(android.R.id.message);
			messageTextView.setTextColor(getContext().getResources().getColor(R.color.text_primary));
		}
		super.onBindDialogView(view);
	}

}
