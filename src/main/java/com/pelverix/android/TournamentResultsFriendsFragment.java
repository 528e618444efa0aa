/*
 * Shows the ranking of a friends tournament match and keeps it current. onCreate requires a match
 * id argument, looks the match up in the current profile, seeds playersById and peerAdapter from
 * its sorted players, and registers FriendsResultsListener with the TournamentService.
 * onCreateView then shows, by match status, either the active bar with countdown and replay button
 * or the past bar with archive. The listener and menu classes share package-visible fields such as
 * match, callback, isActive, secondsLeft, dialogShowing, actionMenu and the adapter. Back and
 * clear-resources cancel the countdown and unregister the session listener. Archive, forfeit and a
 * confirmed error dialog unregister it after calling the callback.
 */
package com.pelverix.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public final class TournamentResultsFriendsFragment extends BaseFragment implements ChangeAvatarDialogFragment.ChangeAvatarListener, ChangeNameDialogFragment.ChangeNameListener {

    /**
     * List view adapter class for friends results
     *
     */
    final class PeerListAdapter extends ArrayAdapter<TournamentPlayerResult> {

        private final LayoutInflater inflater;
        private final Resources resources;
        private final UserProfile session;

        /**
         * The profile is read once here; getView compares each row against this reference instead
         * of fetching the profile per row.
         */
        public PeerListAdapter(Context context, List<TournamentPlayerResult> objects) {
            super(context, R.layout.np__layout_listitem_tournament_results_friends_peer, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // getResources is the enclosing fragment's, so the adapter has to be built while the
            // fragment is attached, as onCreate does.
            this.resources = getResources();
            this.session = ProfileManager.getInstance().getProfile();
        }

        /**
         * Uses the holder pattern. A new row is inflated and its child views are stored in its
         * tag, while a recycled row reads them back. Both are then filled from the item at
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PeerViewHolder holder;
            if (convertView == null) {
                
                holder = new PeerViewHolder();
                convertView = this.inflater.inflate(R.layout.np__layout_listitem_tournament_results_friends_peer, parent, false);
                holder.ribbonLine = convertView.findViewById(R.id.np__tournament_results_friends_peer_ribbon_line);
                holder.ribbonFlag = (TextView) convertView.findViewById(R.id.np__tournament_results_friends_peer_ribbon_flag);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.np__tournament_results_friends_peer_thumbnail);
                holder.nameText = (TextView) convertView.findViewById(R.id.np__tournament_results_friends_peer_text_name);
                holder.playingText = (TextView) convertView.findViewById(R.id.np__tournament_results_friends_peer_text_playing);
                holder.scoreText = (TextView) convertView.findViewById(R.id.np__tournament_results_friends_peer_text_score);
                convertView.setTag(holder);
                
            } else {
                
                holder = (PeerViewHolder) convertView.getTag();
                
            }

            final TournamentPlayerResult item = this.getItem(position);

            // Rank colours by row: positions 0, 1 and 2 get orange, blue and purple, and every
            // later row is grey. The flag shows position plus one, so the top row reads 1.
            holder.ribbonLine.setBackgroundColor(this.resources.getColor(position == 0? R.color.np__nextpeer_orange : position == 1? R.color.np__blue : position == 2? R.color.np__purple : R.color.np__grey));
            holder.ribbonFlag.setBackgroundResource(position == 0? R.drawable.np__tournament_results_peer_ribbon_flag_orange : position == 1? R.drawable.np__tournament_results_peer_ribbon_flag_blue : position == 2? R.drawable.np__tournament_results_peer_ribbon_flag_purple : R.drawable.np__tournament_results_peer_ribbon_flag_grey);
            holder.ribbonFlag.setText(Integer.toString(position + 1));

            // Get the image url to load
            String imageUrl = null;
            // The signed-in user's row takes its name and image from the profile rather than from
            // the result, so a changed name or avatar shows there. With no profile, no row counts
            // as the user.
            final boolean isCurrentUser = (this.session != null && 
                    TextUtils.equals(this.session.player.userId, item.player.getUserId()));
            if (isCurrentUser) {
                imageUrl = this.session.player.getImageUrl();
            } else {
                imageUrl = item.player.imageUrl;
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(holder.thumbnail, imageUrl, R.drawable.np__ic_thumbnail_place_holder);
            } else {
                // Resource id 0 clears the thumbnail, so a recycled row does not keep the previous
                // player's image.
                holder.thumbnail.setImageResource(0);
            }
            
            // Get the name to show
            final String name = (isCurrentUser ? this.session.player.getName() : item.player.name);
            holder.nameText.setText(name);
            // The playing label shows only while the player is still playing and not recording;
            // INVISIBLE keeps its space in the row.
            if (item.isStillPlaying && !item.player.isRecording) {
                holder.playingText.setVisibility(View.VISIBLE);
            } else {
                holder.playingText.setVisibility(View.INVISIBLE);
            }
            // -999 marks a score with no value and is shown as the unknown-score text instead of a
            // number.
            if (item.score == -999) {
                holder.scoreText.setText(R.string.np__tournament_results_friends_score_unknown);
            } else {
                holder.scoreText.setText(Integer.toString(item.score));
            }

            return convertView;
        }
    }

    /**
     * Holds one row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private static final class PeerViewHolder {

        /**
         * The color ribbon line
         */
        View ribbonLine;
        /**
         * The position number container
         */
        TextView ribbonFlag;
        /**
         * The user thumbnail view
         */
        ImageView thumbnail;
        /**
         * The user name text view
         */
        TextView nameText;
        /**
         * The user playing text view
         */
        TextView playingText;
        /**
         * The user result score text view
         */
        TextView scoreText;

    }

    //
    // Back end fields
    //

    /**
     * The friends results fragment callback reference
     */
    interface Callback extends SupportedDelegate {
        /**
         * The Nextpeer module play again callback method.
         *
         * @param match
         *          The active match reference
         */
        void onPlayAgain(final TournamentMatch match);
        /**
         * The Nextpeer module archive callback method.
         *
         * @param match
         *          The active match reference
         */
        void onArchive(final TournamentMatch match);
        /**
         * The Nextpeer module results closed callback method.
         */
        void onResultsClosed();
    }

    /**
     * The match reference to process
     */
    TournamentMatch match;
    /**
     * The friends results callback reference
     */
    Callback callback = null;
    /**
     * Is any dialog currently showing in front
     */
    boolean dialogShowing = false;
    /**
     * Is this an active match results view
     */
    boolean isActive = false;
    /**
     * The players list
     */
    Hashtable<String, TournamentPlayerResult> playersById = null;
    /**
     * The menu reference
     */
    PopupMenu actionMenu = null;

    //
    // Front end fields and methods
    //

    /**
     * Timer class for countdown
     * 
     */
    private final class MatchCountdownTimer extends CountDownTimer {

        /**
         * Ticks once per second for the given duration. onTick writes to the time views, which
         * onCreateView only looks up on an open match, and startCountdown is only called when
         * isActive holds.
         */
        public MatchCountdownTimer(final long milliseconds) {
            super(milliseconds, 1000);
        }

        @Override
        public void onFinish() {
            // Nothing to do when the countdown ends
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into parts. For example, 90061000 ms is 90061 s: 1 day,
            // then 3661 s left gives 1 hour, then 61 s gives 1 minute and 1 second, shown as 01 01
            // 01 01.
            int seconds = (int) (millisUntilFinished / 1000);
            final int days = seconds / (24 * 60 * 60);
            seconds = seconds % (24 * 60 * 60);
            final int hours = seconds / (60 * 60);
            seconds = seconds % (60 * 60);
            final int minutes = seconds / 60;
            seconds = seconds % 60;
            TournamentResultsFriendsFragment.this.daysText.setText(String.format("%02d", days));
            TournamentResultsFriendsFragment.this.hoursText.setText(String.format("%02d", hours));
            TournamentResultsFriendsFragment.this.minutesText.setText(String.format("%02d", minutes));
            TournamentResultsFriendsFragment.this.secondsText.setText(String.format("%02d", seconds));
            // Counting secondsLeft down each tick keeps it near the real remaining time, so the
            // restart in onResume after a pause continues from there rather than from the first
            // value.
            TournamentResultsFriendsFragment.this.secondsLeft--;
        }

    }

    // UI resources
    /**
     * Peer list adapter object
     */
    PeerListAdapter peerAdapter;
    private ListView peerList;
    private TextView daysText;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;
    /**
     * Countdown timer
     */
    private MatchCountdownTimer countdownTimer;
    /**
     * Remaining match seconds, shared with the session listener. -999 means unknown, and only a
     * positive value starts the countdown or offers forfeit.
     */
    int secondsLeft;
    /**
     * Package-visible because the session listener shows it when match details arrive.
     */
    View activeBar;
    private View pastBar;

    // Session resources
    /**
     * Room manager listener - session UI updates
     */
    private TournamentListener sessionListener = new FriendsResultsListener(this);

    /**
     * Start countdown if required 
     */
    final void startCountdown() {
        // Any running timer is cancelled first; otherwise two timers would both update the views
        // and decrement secondsLeft.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        // The long literal keeps the product from overflowing int: 3,000,000 seconds is
        // 3,000,000,000 ms, above the int maximum.
        this.countdownTimer = new MatchCountdownTimer(this.secondsLeft * 1000L);
        this.countdownTimer.start();
    }

    /**
     * Enable or disable the UI setting button according to the current state.
     */
    final void updateSettingsButton() {
        final FragmentActivity activity = this.getActivity();
        // Each call clears the dialog guard and installs a fresh click listener. The popup stays
        // cached in actionMenu, so its items are not rebuilt.
        this.dialogShowing = false;
        if (activity instanceof NextpeerActivity) {
            ((NextpeerActivity) activity).makeSettingButtonVisible(new FriendsResultsSettingsClickListener(this));
        }
    }

    /**
     * Unregister the session listener
     */    
    final void unregisterSessionListener() {
        // Called on archive, forfeit, back, clear-resources and a confirmed dialog 1. Besides
        // removing the listener, it aborts any pending connection, and the field is left null.
        TournamentService.getInstance().removeListener(this.sessionListener);
        TournamentService.getInstance().abortConnecting(true);
        this.sessionListener = null;
    }

    /**
     * Rebuilds the signed-in user's row from the profile's current name and image, keeping the
     * score, playing, forfeit and recording flags. The new row is put back at the same index, so
     * the ranking order is unchanged.
     */
    private void refreshPlayerName() {
        final UserProfile session = ProfileManager.getInstance().getProfile();
        if (session != null) {
            int index = 0;
            boolean foundCurrentPlayer = false;
            TournamentPlayerResult currentUser = null;
            final String userId = session.player.userId;
            for (index = 0 ; index < this.peerAdapter.getCount() ; index++) {
                currentUser = this.peerAdapter.getItem(index);
                if (currentUser.player.getUserId().equals(userId)) {
                    foundCurrentPlayer = true;
                    break;
                }
            }
            if (foundCurrentPlayer) {
                // Refresh the player name and avatar
                final TournamentPlayer roomPlayer = new TournamentPlayer(session.player.getName(), userId, session.player.getImageUrl(), currentUser.player.isRecording);
                final TournamentPlayerResult newPlayerResult = new TournamentPlayerResult(roomPlayer, currentUser.score, currentUser.isStillPlaying, currentUser.didForfeit);
                // Replaces current user item in list
                this.peerAdapter.remove(currentUser);
                this.peerAdapter.insert(newPlayerResult, index);
                this.peerAdapter.notifyDataSetChanged();
            } else {
                NpLog.error("onChangeNameDialogOperationSucceed: ERROR - Could not find the current player id to refresh its name post update " + userId);
            }
        }
    }

    //
    // Front end life cycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Process and get extras
        final Bundle extras = this.getArguments();
        // Arguments with a nonzero match id are required; missing either throws
        // IllegalArgumentException. A match id unknown to the profile, or no profile at all,
        // leaves match null with an empty adapter and no session listener.
        if (extras != null) {
            final int matchId = TransientStore.getMatchId(extras);
            if (matchId != 0) {
                this.playersById = new Hashtable<String, TournamentPlayerResult>();
                this.peerAdapter = new PeerListAdapter(this.getActivity(), new ArrayList<TournamentPlayerResult>());
                final UserProfile session = ProfileManager.getInstance().getProfile();
                if (session != null) {
                    this.match = session.getMatchById(matchId);
                }
                if (this.match != null) {
                    // Register session events listener
                    TournamentService.getInstance().addListener(this.sessionListener);
                    // Fill peers
                    Collections.sort(this.match.players, new TournamentMatchPlayer.TournamentMatchPlayerComparator());
                    for (TournamentMatchPlayer player : this.match.players) {
                        final String userId = player.getUserId();
                        // Players without a user id are skipped, since playersById is keyed by it.
                        if (userId != null) {
                            int score = player.getSortScore();
                            // Each seeded result starts as not playing and not forfeited, and the
                            // same object goes into both the map and the adapter.
                            final TournamentPlayerResult playerResult =new TournamentPlayerResult(player, score, false, false);
                            this.playersById.put(userId, playerResult);
                            this.peerAdapter.add(playerResult);
                        }
                    }
                    this.secondsLeft = this.match.secondsLeft;
                    // Check if not set or recover
                    if (this.secondsLeft == -999) {
                        final Integer matchSecondsLeft = TournamentService.getInstance().getMatchSecondsLeft();
                        if (matchSecondsLeft != null) {
                            this.secondsLeft = matchSecondsLeft.intValue();
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("No given match id was found.");
            }
        } else {
            throw new IllegalArgumentException("No arguments was given.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get main view and UI resources
        this.setRetainInstance(true);
        final View nextpeerView = inflater.inflate(R.layout.np__fragment_tournament_results_friends, container, false);
        this.peerList = (ListView) nextpeerView.findViewById(R.id.np__tournament_results_friends_list_peers);
        this.peerList.setAdapter(this.peerAdapter);
        this.activeBar = nextpeerView.findViewById(R.id.np__tournament_results_friends_active_bar_container);
        this.pastBar = nextpeerView.findViewById(R.id.np__tournament_results_friends_past_bar_container);

        if (this.match == null) {
            // Initialize no match empty view and no match details bar
            View emptyView = nextpeerView.findViewById(R.id.np__tournament_results_friends_empty_view);
            // With no match the adapter is empty, so this view shows in place of the list.
            this.peerList.setEmptyView(emptyView);
        } else {
            // Initialize list view and match details bar
            this.isActive = this.match.getStatus() == TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen;
            if (this.isActive) {
                // Get front end resources
                this.daysText = (TextView) nextpeerView.findViewById(R.id.np__tournament_results_friends_time_left_days_text);
                this.hoursText = (TextView) nextpeerView.findViewById(R.id.np__tournament_results_friends_time_left_hours_text);
                this.minutesText = (TextView) nextpeerView.findViewById(R.id.np__tournament_results_friends_time_left_min_text);
                this.secondsText = (TextView) nextpeerView.findViewById(R.id.np__tournament_results_friends_time_left_sec_text);
                // Init match timer as unknown
                this.daysText.setText(R.string.np__tournament_results_friends_time_unknown);
                this.hoursText.setText(R.string.np__tournament_results_friends_time_unknown);
                this.minutesText.setText(R.string.np__tournament_results_friends_time_unknown);
                this.secondsText.setText(R.string.np__tournament_results_friends_time_unknown);
                // Set click listeners
                Button button = (Button) nextpeerView.findViewById(R.id.np__tournament_results_friends_active_bar_button_replay);
                button.setOnClickListener(new FriendsResultsPlayAgainClickListener(this));
                // Getting number of remaining games
                // The profile reads null while it is being fetched again; no row is then the user's.
                final UserProfile profile = ProfileManager.getInstance().getProfile();
                final String player_uid = profile != null ? profile.player.userId : null;
                boolean isUserPending = false;

                // Looks for the signed-in user among the match players to choose the label. A
                // pending entry gets the play label; any other entry, or no entry, gets replay.
                for (final TournamentMatchPlayer player : match.players) {
                    if (TextUtils.equals(player_uid, player.getUserId())) {
                        isUserPending = player.isPending();
                        break;
                    }
                }
                final String current_button_str = isUserPending ? getResources().getString(R.string.np__tournament_results_replay_bar_button_play) : getResources().getString(R.string.np__tournament_results_replay_bar_button_replay);

                final TextView buttonForegroundText = (TextView) nextpeerView.findViewById(R.id.tournament_results_friends_replay_button_foreground_text);
                // Layouts with a separate foreground text view take the label there; otherwise it
                // goes on the button itself.
                if (buttonForegroundText == null) {
                    button.setText(current_button_str);
                } else {
                    buttonForegroundText.setText(current_button_str);
                }

                this.activeBar.setVisibility(View.VISIBLE);
                this.pastBar.setVisibility(View.GONE);
            } else {
                // Get button resource
                Button button = (Button) nextpeerView.findViewById(R.id.np__tournament_results_friends_past_button_archive);
                // A match that is not open offers archive in place of the replay bar.
                button.setOnClickListener(new ArchiveClickListener(this));
                // Set visibility
                this.activeBar.setVisibility(View.GONE);
                this.pastBar.setVisibility(View.VISIBLE);
            }
        }

        return nextpeerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses any popup still showing when the fragment leaves its activity.
        if (this.actionMenu != null) {
            this.actionMenu.dismiss();
        }
    }

    @Override
    public void onPause() {
        // The timer is dropped while paused, and onResume starts a new one from secondsLeft. The
        // settings button is hidden here; onStart and incoming match details are the calls that
        // reinstall it.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        final FragmentActivity activity = this.getActivity();
        if (activity instanceof NextpeerActivity) {
            ((NextpeerActivity) activity).makeSettingButtonGone();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.match == null) {
            // A missing match is reported each time the fragment resumes.
            this.showReportToSupportDialog(R.string.np__tournament_results_friends_match_not_found_dialog_text);
        } else if (this.isActive) {
            // A timer only runs on an active match with time left.
            if (this.secondsLeft > 0) {
                this.startCountdown();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = this.getActivity();
        // The title depends on isActive, which onCreateView sets before onStart runs.
        if (this.isActive) {
            activity.setTitle(R.string.np__tournament_results_friends_active_title);
        } else {
            activity.setTitle(R.string.np__tournament_results_friends_past_title);
        }
        // Update the setting button visibility
        this.updateSettingsButton();
    }

    @Override
    final ScreenType getScreen() {
        return ScreenType.TournamentResultsFriends;
    }

    @Override
    final void onDisplayed() {
        AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_FRIENDS_DISPLAY");
    }

    @Override
    final void onBackPressed() {
        NpLog.debug("Friends - onNextpeerFragmentBackPressed");
        AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_FRIENDS_CANCELLED");
        // Back and clear-resources both stop the timer and the session listener; neither calls the
        // callback.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        this.unregisterSessionListener();
    }

    @Override
    protected final void onShouldClearResources() {
        NpLog.debug("Friends - onNextpeerFragmentShouldClearResources");
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
        this.unregisterSessionListener();
    }

    @Override
    protected final boolean requiresSupportedDelegate() {
        // A supported delegate is required. onDelegateReady casts it to Callback, so it must
        // implement that interface.
        return true;
    }

    @Override
    protected final void onDelegateReady(SupportedDelegate delegate) {
        this.callback = (Callback) delegate;
    }

    @Override
    protected final void onDelegateDetach() {
        // With no callback, archive, forfeit, replay and dialog confirm skip their callback calls
        // until a new delegate arrives.
        this.callback = null;
    }

    @Override
    public final void onNameChanged() {
        // Each dialog result clears the guard set by the menu listener; a success rebuilds the
        // user's row.
        this.dialogShowing = false;
        this.refreshPlayerName();
    }

    @Override
    public final void onNameChangeFailed() {
        this.dialogShowing = false;
        // onConfirmed ignores dialog id 2, so confirming it leaves the results open.
        this.showReportToSupportDialog(R.string.np__error_message_failed_to_change_name_title, R.string.np__error_message_failed_to_change_name_description, 2);
    }

    @Override
    public final void onCancelled() {
        this.dialogShowing = false;
    }

    @Override
    public void onAvatarChanged() {
        this.dialogShowing = false;
        this.refreshPlayerName();
    }

    @Override
    public void onAvatarChangeFailed() {
        this.dialogShowing = false;
        this.showReportToSupportDialog(R.string.np__error_message_failed_to_change_avatar_title, R.string.np__error_message_failed_to_change_avatar_description, 2);
    }

    @Override
    public void onAvatarChangeCancelled() {
        this.dialogShowing = false;
    }


    /* (non-Javadoc)
     * @see com.pelverix.android.BaseFragment#onConfirmed(com.pelverix.android.ReportToSupportDialog)
     */
    @Override
    public void onConfirmed(ReportToSupportDialog dialog) {
        // Only dialog 1, the disconnect or error dialog, closes the results, and only when a
        // callback is set; otherwise the session listener stays registered.
        if (dialog != null && dialog.dialogId == 1) {
            if (this.callback != null) {
                this.callback.onResultsClosed();
                this.unregisterSessionListener();
            }
        }
    }
}
