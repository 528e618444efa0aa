/*
 * Shows a modal prompt offering to play with friends and reports the choice through
 * TryPlayDialogCallbacks. It cannot be cancelled, so it closes through its two buttons, and the
 * handled flag makes only the first tap count. The callbacks are dropped in onDestroy, so a tap
 * after that reports nothing.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

final public class TryPlayWithFriendsDialogFragment extends BaseDialogFragment implements View.OnClickListener {
	
	interface TryPlayDialogCallbacks {
		public void onTryPlayApproved();
		public void onTryPlayDeclined();
	}
	
	private Button negativeButton;
	private Button positiveButton;
	private TryPlayDialogCallbacks callbacks;
	/**
	 * Set after the first button tap so that a second tap, arriving before the dismissal takes
	 * effect, is ignored.
	 */
	private boolean handled = false;

	/**
	 * Set the callbacks instance of this fragment. This instance
	 * will process all callbacks of the dialog events.
	 * @param callbacks
	 */
	public void setCallbacks(TryPlayDialogCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onClick(View v) {
		if (!handled) {
			final int id = v.getId();
			// Button ids decide the outcome; a tap from any other view leaves handled false.
			if (id == R.id.np__dialog__try_play_with_fb_friends_positive) {
				AnalyticsManager.dispatch("NPA_TRY_PLAY_WITH_FRIENDS_DIALOG_APPROVED");
				// Callbacks may be null if setCallbacks was never called or onDestroy has already
				// run.
				if (callbacks != null) {
					callbacks.onTryPlayApproved();
				}
				this.dismiss();
				handled = true;
			} else if (id == R.id.np__dialog__try_play_with_fb_friends_negative) {
				// Track cancellation
				AnalyticsManager.dispatch("NPA_TRY_PLAY_WITH_FRIENDS_DIALOG_CANCELLED");
				if (callbacks != null) {
					callbacks.onTryPlayDeclined();
				}
				this.dismiss();
				handled = true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With back and outside touches disabled, the host's isDialogOpen guard is cleared only by
		// the callback a button triggers.
		this.setCancelable(false);
		
		// Logged in onCreate, so the display event fires once per fragment creation rather than on
		// each view rebuild.
		AnalyticsManager.dispatch("NPA_TRY_PLAY_WITH_FRIENDS_DIALOG_DISPLAY");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.np__dialog_try_play_with_fb_friends, null, false);
        negativeButton = (Button) rootView.findViewById(R.id.np__dialog__try_play_with_fb_friends_negative);
        positiveButton = (Button) rootView.findViewById(R.id.np__dialog__try_play_with_fb_friends_positive);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        return rootView;
	}

	@Override
	public void onDestroy() {
		// Drops the host reference so that a destroyed dialog no longer calls into the fragment
		// that opened it.
		this.callbacks = null;
		super.onDestroy();
	}
}
