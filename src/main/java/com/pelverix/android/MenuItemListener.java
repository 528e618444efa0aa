/*
 * Acts on a selected settings-menu item by the id MenuClickListener gave it: 1 opens the name
 * dialog, 2 the avatar dialog, 3 the sign-out question and 4 report to support; the list index is
 * not used.
 */
package com.pelverix.android;

import com.pelverix.android.PopupMenu.ActionSelectListener;

final class MenuItemListener implements ActionSelectListener {

	final HomeFragment homeFragment;

	MenuItemListener(HomeFragment homeFragment) {

		this.homeFragment = homeFragment;
	}

	@Override
	public void onMenuItemSelected(int index, int itemId) {

		if (itemId == 1) {
			homeFragment.showChangeNameDialog();
		} else if (itemId == 2) {

			// Shares the fragment's dialog flag with the name dialog, so only one of the two can
			// be open at a time.
			if (!homeFragment.isDialogShowing) {

				homeFragment.isDialogShowing = true;
				ChangeAvatarDialogFragment dialog = new ChangeAvatarDialogFragment();
				dialog.setListener(homeFragment);
				dialog.show(homeFragment.getFragmentManager(), "NPUIChangeAvatarDialogFragment");
			}

		} else if (itemId == 3) {

			// Looking the dialog up by its tag keeps repeated selections from opening a second
			// sign-out question.
			if (homeFragment.getFragmentManager().findFragmentByTag("NPUIQuestionAlertDialogFragment") == null) {
				QuestionAlertDialogFragment dialog = QuestionAlertDialogFragment.newInstance(R.string.np__dialog_alert_logout_title, R.string.np__dialog_alert_logout_description,
						R.string.np__dialog_alert_logout_positive_action, R.string.np__dialog_alert_negative);

				dialog.dialogId = 771983;
				dialog.setListener(homeFragment);
				dialog.show(homeFragment.getFragmentManager(), "NPUIQuestionAlertDialogFragment");
			}
		} else if (itemId == 4) {
			BundleUtils.reportToSupport(Nextpeer.getInstance().getContext());
		}
	}
}
