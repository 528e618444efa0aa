package com.pelverix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The class shows dialog with title, description and a confirm button. When you
 * click the confirm button the listener's {@link OnConfirmListener#onConfirm()} method is called
 * and the dialog is closed.
 * 
 */
public final class ConfirmAlertDialogFragment extends BaseDialogFragment {
	OnConfirmListener listener;
	private int descriptionRes;
	private String descriptionText;
	private int buttonTextRes;
	private int titleRes;
	private int buttonIconRes;
	private int iconRes;

	/**
	 * Instance new ConfirmAlertDialogFragment object.
	 * 
	 * @param iconRes
	 *            The res id of icon
	 * @param titleRes
	 *            The res id of title text
	 * @param descriptionRes
	 *            The res id of description text
	 * @return The ConfirmAlertDialogFragment object
	 */
	static ConfirmAlertDialogFragment newInstance(int iconRes, int titleRes,
			int descriptionRes) {
		// Only one description key is set per factory. onCreate prefers the resource id when both
		// are present.
		Bundle args = new Bundle();
		args.putInt("args_title_icon", iconRes);
		args.putInt("args_title_text", titleRes);
		args.putInt("args_description_res_id", descriptionRes);
		args.putInt("args_button_icon", 0);
		args.putInt("args_button_text", 0);
		ConfirmAlertDialogFragment p = new ConfirmAlertDialogFragment();
		p.setArguments(args);
		return p;
	}

	/**
	 * Instance new ConfirmAlertDialogFragment object.
	 * 
	 * @param iconRes
	 *            The res id of icon
	 * @param descriptionText
	 *            The description text
	 * @return The ConfirmAlertDialogFragment object
	 */
	static ConfirmAlertDialogFragment newInstance(int iconRes,
			String descriptionText) {
		// A title of 0 hides the title view. The description text is used only when it is
		// non-empty.
		Bundle args = new Bundle();
		args.putInt("args_title_icon", iconRes);
		args.putInt("args_title_text", 0);
		args.putString("args_description_res_text", descriptionText);
		args.putInt("args_button_icon", 0);
		args.putInt("args_button_text", 0);
		ConfirmAlertDialogFragment p = new ConfirmAlertDialogFragment();
		p.setArguments(args);
		return p;
	}

	/**
	 * Listener for confirm dialog. When you press confirm button you are
	 * notified through this listener.
	 * 
	 */
	public interface OnConfirmListener {
		/**
		 * Notify when the confirm button was pressed
		 */
		void onConfirm();
	}

	/**
	 * A listener set here is a plain field and is not restored if the fragment is recreated.
	 */
	public final void setListener(OnConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be cancelled, so only the confirm button closes it.
		setCancelable(false);
		// A target fragment that implements OnConfirmListener replaces any listener set earlier,
		// and it is found again after recreation.
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null
				&& targetFragment instanceof OnConfirmListener) {
			listener = (OnConfirmListener) targetFragment;
		}
		Bundle args = getArguments();
		iconRes = args.getInt("args_title_icon");
		titleRes = args.getInt("args_title_text");
		if (args.containsKey("args_description_res_id")) {
			descriptionRes = args.getInt("args_description_res_id");
		} else if (args.containsKey("args_description_res_text")) {
			descriptionText = args.getString("args_description_res_text");
		}
		buttonIconRes = args.getInt("args_button_icon");
		buttonTextRes = args.getInt("args_button_text");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.np__dialog_confirm_alert, container, false);
		TextView title = (TextView) v
				.findViewById(R.id.np__dialog_alert_title);
		TextView description = (TextView) v
				.findViewById(R.id.np__dialog_alert_description);
		Button button = (Button) v
				.findViewById(R.id.np__dialog_alert_button_confirm);
		// An icon resource of 0 leaves the title without a drawable.
		title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		if (titleRes > 0) {
			title.setText(titleRes);
		} else {
			title.setVisibility(View.GONE);
		}
		// The description resource wins over the text. When neither is present, the description
		// view is hidden.
		if (descriptionRes > 0) {
			description.setText(descriptionRes);
		} else if (!TextUtils.isEmpty(descriptionText)) {
			description.setText(descriptionText);
		} else {
			description.setVisibility(View.GONE);
		}
		if (buttonIconRes > 0) {
			button.setCompoundDrawablesWithIntrinsicBounds(buttonIconRes, 0, 0,
					0);
		}
		if (buttonTextRes > 0) {
			button.setText(buttonTextRes);
		}
		// Pressing the button calls the listener and then dismisses this dialog.
		button.setOnClickListener(new ConfirmClickListener(this));
		return v;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The listener is dropped on destroy so the fragment stops referencing it.
		this.listener = null;
	}
}
