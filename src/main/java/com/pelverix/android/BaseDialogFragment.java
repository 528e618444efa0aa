/*
 * Base for dialog fragments that, on creation, drop the title bar and apply the shared dialog
 * theme style.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
	
	public int dialogId = -731983;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.NP___Theme_Dialog);
	}
	
}
