/*
 * Home screen fragment that shows the player's name, thumbnail and a badge of pending matches, and
 * builds extra buttons from the profile's server URLs. Taps go to small listener classes that call
 * back into it through package-visible fields. Results from dialogs, profile refreshes and
 * sign-out come in through the callback interfaces it implements. Actions reach the host only
 * through homeListener, which is set when the delegate is ready and cleared on detach.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelverix.android.ApiCallback.ErrorType;
import com.pelverix.android.ChangeAvatarDialogFragment.ChangeAvatarListener;
import com.pelverix.android.ChangeNameDialogFragment.ChangeNameListener;
import com.pelverix.android.ProfileUpdater.ProfileFetchListener;
import com.pelverix.android.QuestionAlertDialogFragment.QuestionDialogListener;
import com.pelverix.android.TournamentMatch.MatchStatus;
import com.pelverix.android.UserProfile.PeerSection;
import com.pelverix.android.UserProfile.PeerSection.ServerUrl;

final public class HomeFragment extends BaseFragment implements ChangeAvatarListener, ChangeNameListener, QuestionDialogListener, ProfileFetchListener {

	/**
	 * Callbacks interface
	 */
	static interface HomeListener extends SupportedDelegate {
		void onPlayRandomClicked();
		void onPlayWithFriendsClicked();
		void onCurrentMatchesClicked();
		void onSignedOut();
	}

	/**
	 * Keeps the name and avatar dialogs from stacking; set when one is shown and cleared by each
	 * dialog callback and in onStart.
	 */
	boolean isDialogShowing = false;
	/**
	 * The settings popup, built lazily by MenuClickListener and reused while set; dropped on pause
	 * and dismissed on detach.
	 */
	PopupMenu menu = null;
	private TextView playerNameView;
	private ImageView playerThumbnailView;
	private View currentMatchesContainer;

	private TextView currentMatchesBadge;
	/**
	 * Handle of the pending sign-out request, stored by SignOutCallback when it starts so
	 * onDelegateDetach can cancel it.
	 */
	RequestHandle signOutRequest = null;

	private ProfileUpdater profileUpdater = null;
	HomeListener homeListener = null;

	private void reportLaunchDashboard() {
		// Runs through the task executor; the reporter only sends the request, and a failure is
		// just logged.
		TaskExecutor.execute(new LaunchDashboardReporter(this));
	}

	public HomeFragment() {
	}

	final void showChangeNameDialog() {

		if (!isDialogShowing) {
			isDialogShowing = true;
			ChangeNameDialogFragment dialog = new ChangeNameDialogFragment();
			dialog.setListener(this);
			dialog.show(getFragmentManager(), "NPChangeNameDialogFragment");
		}
	}

	private void refreshView() {
		ProfileManager manager = ProfileManager.getInstance();
		// While the profile is still loading nothing is updated, so the views keep their previous
		// contents.
		if (!manager.isLoading()) {
			UserProfile profile = manager.getProfile();
			if (profile != null) {
				playerNameView.setText(profile.player.getName());
				com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(playerThumbnailView, profile.player.getThumbnailUrl(), R.drawable.np__ic_thumbnail_place_holder);
				boolean currentMatchesExist = profile.currentMatches != null && profile.currentMatches.size() > 0;

				if (currentMatchesExist) {
					currentMatchesContainer.setVisibility(View.VISIBLE);
					// Count the open matches that are still pending for the current player
					int openMatches = 0;
					final String currentUserId = profile.player.userId;
					for (TournamentMatch match : profile.currentMatches) {
						if (match.getStatus() == MatchStatus.NPTournamentMatchInfoStatusTypeOpen) {
							for (TournamentMatchPlayer player : match.players) {
								final String playerId = player.getUserId();
								if (playerId != null && TextUtils.equals(playerId, currentUserId)) {
									if (player.isPending()) {
										openMatches++;
									}
									// Stops at the current player's entry, pending or not, so each
									// match adds at most one to the count.
									break;
								}
							}

						}
					}

					// Example: three current matches, two open with the player pending and one
					// open without, give a badge of 2; a count of 0 hides the badge.
					if (openMatches > 0) {
						currentMatchesBadge.setText(String.valueOf(openMatches));
						currentMatchesBadge.setVisibility(View.VISIBLE);
					} else {
						currentMatchesBadge.setVisibility(View.GONE);
					}

				} else {
					currentMatchesContainer.setVisibility(View.GONE);
				}

				final PeerSection peerSection = profile.peerSection;
				// The prompt is consumed before the dialog opens, so later refreshes do not show
				// it again.
				if (peerSection.shouldPromptName()) {
					peerSection.consumeNamePrompt();
					showChangeNameDialog();
				}
			}
		}
	}

	@Override
	public void onAvatarChanged() {

		isDialogShowing = false;
		refreshView();
	}

	@Override
	protected void onDelegateReady(SupportedDelegate delegate) {

		// A delegate that does not implement HomeListener fails here with a ClassCastException.
		homeListener = (HomeListener) delegate;
	}

	@Override
	public void onConfirmed(final QuestionAlertDialogFragment dialog) {

		// The sign-out question from MenuItemListener carries this id; confirming it shows
		// progress and starts the sign-out, and the callback later dismisses the progress.
		switch (dialog.dialogId) {
		case 771983:
			showProgress(getActivity().getResources().getString(R.string.np__dialog_alert_logout_action));
			WebServiceClient.getInstance().signOut(new SignOutCallback(this));
			break;

		}
	}

	@Override
	public void onFailure(ErrorType errorType) {

		// A failed profile fetch only drops the updater; the dashboard launch is not reported in
		// this case.
		dismissProgress();
		profileUpdater = null;
	}

	@Override
	public void onNameChangeFailed() {

		isDialogShowing = false;
		showReportToSupportDialog(R.string.np__error_message_failed_to_change_name_title, R.string.np__error_message_failed_to_change_name_description);
	}

	@Override
	public void onAvatarChangeFailed() {

		isDialogShowing = false;
		showReportToSupportDialog(R.string.np__error_message_failed_to_change_avatar_title, R.string.np__error_message_failed_to_change_avatar_description);
	}

	@Override
	public void onAvatarChangeCancelled() {

		isDialogShowing = false;
	}

	@Override
	public void onNameChanged() {

		isDialogShowing = false;
		refreshView();
	}

	@Override
	final ScreenType getScreen() {

		return ScreenType.Home;
	}

	@Override
	public void onSuccess() {

		// After a successful fetch the view is redrawn from the new profile, and only then is the
		// dashboard launch reported.
		dismissProgress();
		refreshView();
		reportLaunchDashboard();
		profileUpdater = null;
	}

	@Override
	final void onDisplayed() {

		AnalyticsManager.dispatch("NPA_HOME_DISPLAY");
	}

	@Override
	final void onBackPressed() {

		AnalyticsManager.dispatch("NPA_HOME_CANCELLED");
	}

	@Override
	public void onCancelled() {

		isDialogShowing = false;
	}

	@Override
	protected boolean requiresSupportedDelegate() {

		return true;
	}

	@Override
	protected void onDelegateDetach() {

		// The listener is cleared so a late callback finds no host. A running sign-out is
		// cancelled, and a profile fetch is disposed with its listener removed so it cannot call
		// back into this fragment.
		homeListener = null;
		if (signOutRequest != null) {
			WebServiceClient.getInstance().cancelRequest(signOutRequest);
			signOutRequest = null;
		}

		if (profileUpdater != null) {
			profileUpdater.dispose();
			profileUpdater.setListener(null);
			profileUpdater = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.np__fragment_home, container, false);
		RelativeLayout extraLayoutContainer = (RelativeLayout) v.findViewById(R.id.np__home_extra_buttons_container);

		UserProfile profile = ProfileManager.getInstance().getProfile();
		RelativeLayout prevLayout = null;
		if (profile != null) {

			final PeerSection peerSection = profile.peerSection;
			ServerUrl[] serverUrls = peerSection.getServerUrls();

			// Ids start at 1 and rise by one per button, so each has its own id for the BELOW
			// rule. With three URLs, button 2 sits below 1 and button 3 below 2; the first has no
			// rule and stays at the top.
			int id = 1;
			for (ServerUrl serverUrl : serverUrls) {

				RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.np__home_server_url_button, extraLayoutContainer, false);
				layout.setId(id++);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
				// Only the top margin is replaced, using the content padding dimension; the other
				// margins keep their layout values.
				params.setMargins(params.leftMargin, (int) getResources().getDimension(R.dimen.np__home_content_padding), params.rightMargin, params.bottomMargin);
				if (prevLayout != null) {

					params.addRule(RelativeLayout.BELOW, prevLayout.getId());
				}

				Button serverUrlButton = (Button) layout.findViewById(R.id.np__server_url_clickable_button);
				final int bgColor = serverUrl.getBackgroundColor();
				serverUrlButton.setBackgroundColor(bgColor);

				serverUrlButton.setOnClickListener(new ServerUrlClickListener(this, serverUrl));

				TextView textView = (TextView) layout.findViewById(R.id.np__server_url_button_text);
				textView.setText(serverUrl.getTitle());

				final int txtColor = serverUrl.getTextColor();
				textView.setTextColor(txtColor);
				extraLayoutContainer.addView(layout);
				prevLayout = layout;
			}
		}

		Button playRandomButton = (Button) v.findViewById(R.id.np__home_play_random_tournament_button);
		Button playWithFBFriendsButton = (Button) v.findViewById(R.id.np__home_play_with_fb_friends_tournament_button);
		Button currentMatchesButton = (Button) v.findViewById(R.id.np__home_your_current_matches_button);

		playerNameView = (TextView) v.findViewById(R.id.np__home_current_player_name);
		playerThumbnailView = (ImageView) v.findViewById(R.id.np__home_current_player_thumbnail);
		currentMatchesContainer = v.findViewById(R.id.np__home_your_current_matches_container);
		currentMatchesBadge = (TextView) v.findViewById(R.id.np__home_your_current_matches_button_badge);

		playRandomButton.setOnClickListener(new PlayRandomClickListener(this));

		// Without a login activity the whole friends container is hidden and its button gets no
		// listener.
		if (Nextpeer.getInstance().hasLoginActivity()) {
			playWithFBFriendsButton.setOnClickListener(new PlayWithFriendsClickListener(this));
		} else {
			final View fbContainer = v.findViewById(R.id.np__home_play_with_fb_friends_container);
			fbContainer.setVisibility(View.GONE);
		}

		currentMatchesButton.setOnClickListener(new CurrentMatchesClickListener(this));

		// Must run after the view fields above are assigned, since refreshView writes into them.
		refreshView();

		return v;
	}

	@Override
	public void onDetach() {

		super.onDetach();

		if (menu != null) {
			menu.dismiss();
		}
	}

	@Override
	public void onPause() {

		FragmentActivity activity = getActivity();
		if (activity instanceof NextpeerActivity) {

			NextpeerActivity npActivity = (NextpeerActivity) activity;
			npActivity.makeSettingButtonGone();
		}

		// Forgetting the popup makes the next menu tap build a fresh one with the current account
		// type.
		menu = null;

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		FragmentActivity activity = getActivity();
		if (activity instanceof NextpeerActivity) {

			NextpeerActivity npActivity = (NextpeerActivity) activity;

			npActivity.makeSettingButtonVisible(new MenuClickListener(this));
		}

		UserProfile profile = ProfileManager.getInstance().getProfile();
		// A stale profile is refetched behind a progress indicator, and onSuccess or onFailure
		// dismisses it. An existing updater is reused but gets this listener again, since detach
		// clears it.
		if (profile != null && profile.needsProfileUpdate()) {

			showProgress(getString(R.string.np__home_updating_user_profle));
			if (profileUpdater == null) {
				profileUpdater = new ProfileUpdater();
			}

			profileUpdater.setListener(this);
			profileUpdater.fetchProfile();
		} else {

			// When no refresh is needed, the dashboard launch is reported straight away.
			reportLaunchDashboard();
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		getActivity().setTitle(R.string.np__home_title);

		// Each start clears the flag, so a value left set earlier cannot keep dialogs from
		// opening.
		isDialogShowing = false;
	}
}
