/*
 * Displays the ranked results of a random tournament and the prompts offered afterward. onCreate
 * builds peerAdapter and registers RandomResultsListener with TournamentService, which keeps the
 * adapter in step with server updates; onCreateView seeds it from the service's current results
 * only while it is still empty. The isDialogOpen flag keeps the name, avatar and try-play dialogs
 * from stacking: openers set it, dialog callbacks clear it, and several then call
 * checkPendingDialogs to offer the next prompt. releaseResultsListener unregisters from the
 * service when the user goes back, when resources are cleared, when a replay is confirmed or when
 * friends are approved.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final public class TournamentResultsRandomFragment extends SessionFragment implements ChangeNameDialogFragment.ChangeNameListener, ChangeAvatarDialogFragment.ChangeAvatarListener, TryPlayWithFriendsDialogFragment.TryPlayDialogCallbacks {
	/**
	 * Implemented by the host delegate handed to onDelegateReady: showLoading is used by the
	 * replay button, onReplayRequested by a confirmed support dialog, and onFriendsApproved after
	 * a successful sign-in.
	 */
	interface TournamentResultsRandomCallbacks extends SupportedDelegate {
		public void showLoading();
		public void onReplayRequested();
		public void onFriendsApproved();
	}

	/**
	 * Null until the delegate is ready and again after detach, so the callers shown here check it
	 * before use.
	 */
	TournamentResultsRandomCallbacks callbacks = null;

	/**
	 * Assigned in onCreateView; RandomResultsListener clears its empty view once results arrive.
	 */
	ListView peersList;
	/**
	 * Created in onCreate and shared with RandomResultsListener, which adds, removes and reorders
	 * rows in it as results change.
	 */
	PeerResultAdapter peerAdapter;

	/**
	 * Set once a profile is available and neither prompt is due; from then on checkPendingDialogs
	 * returns false at once.
	 */
	private boolean promptsDone = false;
	/**
	 * Guards against opening a second dialog over one already shown; RandomResultsMenuListener
	 * also reads and sets it for the avatar dialog.
	 */
	boolean isDialogOpen = false;

	/**
	 * Built by RandomResultsSettingsClickListener on the first tap and reused after that.
	 */
	PopupMenu overflowMenu = null;

	/**
	 * Registered with TournamentService in onCreate; releaseResultsListener removes it and sets
	 * this field to null.
	 */
	private TournamentListener resultsListener = new RandomResultsListener(this);

	public TournamentResultsRandomFragment() {
	}

	
	@Override
	protected boolean requiresSupportedDelegate() {
		return true;
	}

	@Override
	protected void onDelegateReady(SupportedDelegate delegate) {
		this.callbacks = (TournamentResultsRandomCallbacks) delegate;
	}

	@Override
	protected void onDelegateDetach() {
		this.callbacks = null;
	}

	@Override
	final ScreenType getScreen() {
		return ScreenType.TournamentResultsRandom;
	}

	/**
	 * Show the next pending prompt (play with friends or change name), if any.
	 * @return true when a prompt was due
	 */
	private boolean checkPendingDialogs() {
		if (!promptsDone) {
			final UserProfile session = ProfileManager.getInstance().getProfile();
			if (session != null) {
				final UserProfile.PeerSection peers = session.peerSection;
				// These are the same conditions under which RandomResultsSettingsClickListener
				// offers its play-with-friends item.
				if (peers.shouldPromptTryPlay() && Nextpeer.getInstance().isPushAvailable() && !TransientStore.isFacebookAccount()) {
					peers.consumeTryPlayPrompt();
					// Don't go if the dialog is already opened
					if (!isDialogOpen) {
						isDialogOpen = true;
						final TryPlayWithFriendsDialogFragment newFragment = new TryPlayWithFriendsDialogFragment();
						newFragment.setCallbacks(this);
						newFragment.show(getFragmentManager(), "NPUITryToPlayWithFBFriendsDialogFragment");
					}
					// Returning before the name check means at most one prompt is offered per
					// call; the name prompt waits for a later call, such as the one in
					// onTryPlayDeclined.
					return true;
				} else if (peers.shouldPromptName()) {
					peers.consumeNamePrompt();
					showChangeNameDialog();
					return true;
				}
				// Not reached while the profile is null, so a later call still checks the prompts
				// once the profile has loaded.
				promptsDone = true;
			}
		}
		return false;
	}

	/**
	 * Used by the name prompt and by the menu's change-name item; because of the guard, a call
	 * made while another dialog is open does nothing.
	 */
	final void showChangeNameDialog() {
		if (!isDialogOpen) {
			isDialogOpen = true;
			final ChangeNameDialogFragment newFragment = new ChangeNameDialogFragment();
			newFragment.setListener(this);
			newFragment.show(getFragmentManager(), "NPChangeNameDialogFragment");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with an empty list; rows come from onCreateView's seeding or from
		// RandomResultsListener.
		peerAdapter = new PeerResultAdapter(getActivity(), new ArrayList<TournamentPlayerResult>());
		// Registered here and not in onCreateView, so a retained instance that is rebuilt without
		// a new onCreate does not add the listener twice.
		TournamentService.getInstance().addListener(resultsListener);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A retained instance keeps peerAdapter across configuration changes, so a rebuilt view
		// reattaches the existing rows instead of reloading them.
		setRetainInstance(true);
		final View rootView = inflater.inflate(R.layout.np__fragment_tournament_results_random, container, false);
		Button playAgainButton = (Button) rootView.findViewById(R.id.np__tournament_results_random_bar_button_replay);
		playAgainButton.setOnClickListener(new RandomResultsPlayAgainClickListener(this));
		peersList = (ListView) rootView.findViewById(R.id.np__tournament_results_random_list_peers);
		// If the adapter wasn't already populated - set it
		if (peerAdapter.getCount() == 0) {
			final TournamentService roomManager = TournamentService.getInstance();
			final ArrayList<NextpeerTournamentPlayerResult> results = roomManager.getResults();
			final Tournament item = roomManager.getCurrentItem();
			// False when there is no current item, and the results then keep their own
			// still-playing flags. For example, a current item whose type id differs from the
			// game-controlled value makes every seeded row show as not playing.
			final boolean isNotGameControlled = item != null && item.getTypeId() != Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue();
			// With no results the empty view is shown; RandomResultsListener removes it when the
			// first results arrive.
			if (results != null && results.size() > 0) {
				peersList.setEmptyView(null);
				for (NextpeerTournamentPlayerResult r : results) {
					// Converts each service result into the adapter's TournamentPlayerResult,
					// carrying score and forfeit over unchanged.
					final TournamentPlayer player = new TournamentPlayer(r.player.playerName, r.player.playerId, r.player.playerImageUrl, r.player.playerIsBot);
					// Clear still playing for any item that isn't game controlled
					boolean isStillPlaying = isNotGameControlled ? false : r.isStillPlaying;
					peerAdapter.add(new TournamentPlayerResult(player, r.score, isStillPlaying, r.didForfeit));
				}
			} else {
				final View emptyView = rootView.findViewById(R.id.np__tournament_results_random_empty_view);
				peersList.setEmptyView(emptyView);
			}
		}
		// Set on every view creation because the ListView is new each time while the adapter is
		// reused.
		peersList.setAdapter(peerAdapter);
		return rootView;
	}

	@Override
	public void onPause() {
		// When leaving this screen make the setting button gone
		FragmentActivity activity = getActivity();
		// The setting button belongs to the activity, so it is hidden here and shown again by
		// onResume.
		if (activity instanceof NextpeerActivity) {
			((NextpeerActivity) activity).makeSettingButtonGone();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Show the setting button, then check dialogs
		FragmentActivity activity = getActivity();
		// A new click listener is attached on each resume, while the menu itself stays cached in
		// overflowMenu.
		if (activity instanceof NextpeerActivity) {
			((NextpeerActivity) activity).makeSettingButtonVisible(new RandomResultsSettingsClickListener(this));
		}
		// Pending prompts are checked again each time the screen returns to the front.
		checkPendingDialogs();
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.np__tournament_results_random_title);
	}

	/**
	 * Rebuilds the current player's row from the profile after a name or avatar change, so the
	 * stored row carries the new name and image.
	 */
	private void refreshCurrentPlayerName() {
		boolean dataFound = false;
		TournamentPlayerResult result = null;
		final UserProfile session = ProfileManager.getInstance().getProfile();
		// We can ask for the current player name change only
		// after we retrieved the profile itself.
		if (session != null) {
			final String sessionId = session.player.userId;
			int position = 0;
			// A linear scan by user id; position is kept after the loop so the updated row can go
			// back into the same slot.
			for (; position < peerAdapter.getCount(); ++position) {
				result = peerAdapter.getItem(position);
				if (result.player.getUserId().equals(sessionId)) {
					dataFound = true;
					break;
				}
			}
			if (dataFound) {
				// Create a new player
				final TournamentPlayer player = new TournamentPlayer(session.player.getName(), sessionId, session.player.getImageUrl(), result.player.isRecording);
				final TournamentPlayerResult updatedResult = new TournamentPlayerResult(player, result.score, result.isStillPlaying, result.didForfeit);
				// Update the dataset
				peerAdapter.remove(result);
				peerAdapter.insert(updatedResult, position);
				peerAdapter.notifyDataSetChanged();
			} else {
				NpLog.error("onChangeNameDialogOperationSucceed: ERROR - Could not find the current player id to refresh its name post update " + sessionId);
			}
		}
	}

	@Override
	public void onNameChanged() {
		isDialogOpen = false;
		refreshCurrentPlayerName();
		checkPendingDialogs();
	}

	@Override
	public void onNameChangeFailed() {
		isDialogOpen = false;
		showReportToSupportDialog(R.string.np__error_message_failed_to_change_name_title, R.string.np__error_message_failed_to_change_name_description, 2);
		checkPendingDialogs();
	}

	@Override
	public void onAvatarChanged() {
		isDialogOpen = false;
		refreshCurrentPlayerName();
	}

	@Override
	public void onAvatarChangeFailed() {
		isDialogOpen = false;
		showReportToSupportDialog(R.string.np__error_message_failed_to_change_avatar_title, R.string.np__error_message_failed_to_change_avatar_description, 2);
	}

	@Override
	public void onConfirmed(ReportToSupportDialog dialog) {
		// Only dialog id 1 requests a replay. The room listener is released only after the
		// delegate has been told.
		if (dialog != null && dialog.dialogId == 1 && callbacks != null) {
			callbacks.onReplayRequested();
			releaseResultsListener();
		}
	}

	@Override
	public void onCancelled() {
		isDialogOpen = false;
		// Check other dialogs
		checkPendingDialogs();
	}

	@Override
	public void onAvatarChangeCancelled() {
		isDialogOpen = false;
	}

	/**
	 * Shared by back, clear-resources, a confirmed replay and a successful sign-in; after it runs,
	 * this screen no longer receives result updates.
	 */
	private void releaseResultsListener() {
		TournamentService.getInstance().removeListener(resultsListener);
		TournamentService.getInstance().abortConnecting(true);
		resultsListener = null;
	}

	@Override
	protected void onLoginStarted() {
		final String message = getActivity().getString(R.string.np__loading_indicator_title);
		this.showProgress(message);
	}

	@Override
	void onBackPressed() {
		NpLog.debug("Random Results- onNextpeerFragmentBackPressed");
		AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_RANDOM_CANCELLED");
		releaseResultsListener();
	}

	@Override
	protected void onShouldClearResources() {
		NpLog.debug("Random Results- onNextpeerFragmentShouldClearResources");
		releaseResultsListener();
	}

	@Override
	protected void onLoginFailed(boolean cancelled) {
		dismissProgress();
		// The sign-in has ended, so the guard is reset either way. Then pending prompts resume, or
		// a failure offers a support dialog instead.
		isDialogOpen = false;
		if (cancelled) {
			checkPendingDialogs();
		} else {
			this.showReportToSupportDialog(R.string.np__tournament_results_random_fb_log_in_failed_alert_error_description);
		}
	}

	@Override
	protected void onLoginSucceeded() {
		if (callbacks != null) {
			callbacks.onFriendsApproved();
			releaseResultsListener();
		}
	}

	@Override
	void onDisplayed() {
		AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_RANDOM_DISPLAY");
	}

	/*package*/ final class PeerResultAdapter extends ArrayAdapter<TournamentPlayerResult> {
		private final LayoutInflater inflater;
		private final Resources resources;
		/**
		 * Read once when the adapter is built; if no profile existed then, no row is treated as
		 * the current player's.
		 */
		private final UserProfile profile;
		
		/**
		 * Create the adapter. This is called once on the fragment creation.
		 * @param context The UI context
		 * @param objects The result array
		 */
		public PeerResultAdapter(final Context context, final List<TournamentPlayerResult> objects) {
			// The layout id passed here is not used for inflation, because getView inflates the
			// rows itself.
			super(context, R.layout.np__layout_listitem_tournament_results_random_peer, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resources = getResources();
			profile = ProfileManager.getInstance().getProfile();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PeerViewHolder holder = null;
			
			// View re-use for better performance
			if (convertView == null) {
				holder = new PeerViewHolder();
				convertView = inflater.inflate(R.layout.np__layout_listitem_tournament_results_random_peer, parent, false); // Create a new view into the list.
				holder.ribbonLine = convertView.findViewById(R.id.np__tournament_results_random_peer_ribbon_line);
				holder.ribbonFlag = (TextView) convertView.findViewById(R.id.np__tournament_results_random_peer_ribbon_flag);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.np__tournament_results_random_peer_thumbnail);
				holder.nameText = (TextView) convertView.findViewById(R.id.np__tournament_results_random_peer_text_name);
				holder.playingText = (TextView) convertView.findViewById(R.id.np__tournament_results_random_peer_text_playing);
				holder.scoreText = (TextView) convertView.findViewById(R.id.np__tournament_results_random_peer_text_score);
				convertView.setTag(holder); // Set holder for future re-use
			} else {
				// A recycled row carries its holder in the tag set when the row was first
				// inflated.
				holder = (PeerViewHolder) convertView.getTag();
			}
			
			// Get the item at this position
			final TournamentPlayerResult result = this.getItem(position);
			
			// Ribbon color
			holder.ribbonLine.setBackgroundColor(resources.getColor((position == 0) ? R.color.np__nextpeer_orange : (position == 1) ? R.color.np__blue : (position == 2) ? R.color.np__purple
					: R.color.np__grey));
			// Ribbon flag image
			holder.ribbonFlag.setBackgroundResource((position == 0) ? R.drawable.np__tournament_results_peer_ribbon_flag_orange
					: (position == 1) ? R.drawable.np__tournament_results_peer_ribbon_flag_blue : (position == 2) ? R.drawable.np__tournament_results_peer_ribbon_flag_purple
							: R.drawable.np__tournament_results_peer_ribbon_flag_grey);
			// Example: position 0 gets orange with flag 1, position 2 gets purple with flag 3, and
			// position 5 gets grey with flag 6.
			holder.ribbonFlag.setText(Integer.toString(position + 1));
			
			// The current player's row takes its name and image from the profile rather than from
			// the result.
			final boolean isSelf = profile != null && TextUtils.equals(profile.player.userId, result.player.getUserId());
			
            // Set thumbnail if exists
			// Check self
            final String url = isSelf ? profile.player.getImageUrl() : result.player.imageUrl;
			if (!TextUtils.isEmpty(url)) {
				com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(holder.thumbnail, url, R.drawable.np__ic_thumbnail_place_holder);
			} else {
				// Clears any image a recycled row still shows when this player has no image URL.
				holder.thumbnail.setImageResource(0);
			}
			// Name
			final String name = isSelf ? profile.player.getName() : result.player.name;
			holder.nameText.setText(name);
			// Playing text
			if (result.isStillPlaying) {
				holder.playingText.setVisibility(View.VISIBLE);
			} else {
				holder.playingText.setVisibility(View.INVISIBLE);
			}
			// Score text
			holder.scoreText.setText(Integer.toString(result.score));
			return convertView;
		}
	}

	/**
	 * The PeerViewHolder is used as a re-used holder for the listview rows.
	 *
	 */
	private final static class PeerViewHolder {
		View ribbonLine;
		TextView ribbonFlag;
		ImageView thumbnail;
		TextView nameText;
		TextView playingText;
		TextView scoreText;
	}

	@Override
	public void onTryPlayApproved() {
		// The guard stays set here until the sign-in ends: onLoginFailed clears it.
		this.attachSession();
	}

	@Override
	public void onTryPlayDeclined() {
		isDialogOpen = false;
		checkPendingDialogs();
	}
}
