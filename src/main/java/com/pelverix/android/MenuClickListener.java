/*
 * Opens the home screen's settings popup from the settings button. The first tap after the
 * fragment drops its popup builds a new one with change-name, change-avatar, an optional logout
 * entry and report-to-support. It stores that popup on the fragment and shows it; later taps
 * dismiss the stored popup and show it again. Item ids 1 to 4 are what MenuItemListener dispatches
 * on.
 */
package com.pelverix.android;

import android.view.View;
import com.pelverix.android.AccountManager.AccountType;

final class MenuClickListener implements View.OnClickListener {
    
    final HomeFragment homeFragment;

    MenuClickListener(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public void onClick(View v) {

        if (homeFragment.menu == null) {

            final PopupMenu popup = new PopupMenu(Nextpeer.getInstance().getContext());
            popup.addItem(new ListItem(1, homeFragment.getString(R.string.np__menu_action_change_name), homeFragment.getResources().getDrawable(R.drawable.np__ic_dialog_change_name)));
            popup.addItem(new ListItem(2, homeFragment.getString(R.string.np__menu_action_change_avatar), homeFragment.getResources().getDrawable(R.drawable.np__ic_dialog_change_avatar)));

            final AccountManager manager = AccountManager.getInstance();
            // The logout item (id 3) is added only when an account manager exists and reports the
            // account type checked here; otherwise the menu has three items.
            if (manager != null) {

                final AccountType type = manager.getAccountType();
                if (type == AccountType.UserAccountTypeFacebook) {
                    popup.addItem(new ListItem(3, homeFragment.getString(R.string.np__menu_action_fb_logout), homeFragment.getResources().getDrawable(R.drawable.np__ic_play_with_fb_friends_cancel)));
                }
            }

            popup.addItem(new ListItem(4, homeFragment.getString(R.string.np__menu_action_report_to_support), homeFragment.getResources().getDrawable(R.drawable.np__ic_dialog_report_to_support)));

            popup.setListener(new MenuItemListener(homeFragment));
            homeFragment.menu = popup;

        } else {
            homeFragment.menu.dismiss();
        }

        homeFragment.menu.show(v);
    }
}
