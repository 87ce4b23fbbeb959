package com.selnenix.cartunes.plugins;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A number typed as text and stored as an int, as the plugins read their timings.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			// an empty or too long entry keeps the stored value
			return false;
		}
	}
}
