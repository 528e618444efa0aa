/*
 * Turns room events from TournamentListener into updates on one FriendsLoadingFragment. Errors and
 * disconnects open the fragment's report-to-support dialog, and a time-limit notice restarts its
 * LoadingCountdown. A play-now signal swaps the progress views for the play-now button, and a
 * start is passed on to the fragment's listener. Joins and leaves share two pieces of fragment
 * state: onlinePeerIds records who is present, and peerIndexes maps each user id to its adapter
 * row. A player's row is added once and is never removed here; leaving only clears the online
 * mark.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

import java.util.Collection;

final class FriendsLoadingListener extends TournamentListener {

    final FriendsLoadingFragment fragment;

    FriendsLoadingListener(final FriendsLoadingFragment fragment) {
        this.fragment = fragment;
    }

    //
    // TournamentListener overrides
    //

    @Override
    public void onTournamentFailedToSignIn() {
        NpLog.debug("Friends - onTournamentFailedToSignIn");

        fragment.showReportToSupportDialog(
                R.string.np__error_message_failed_to_connect_to_the_room_title,
                R.string.np__error_message_failed_to_connect_to_the_room_description);
    }

    @Override
    public void onDisconnectFromServer() {
        NpLog.error("Friends - onDisconnectFromServer");

        fragment.showReportToSupportDialog(
                R.string.np__error_message_disconnect_from_the_room_title,
                R.string.np__error_message_disconnect_from_the_room_description);
    }

    @Override
    public void onEncounterError(String description) {
        NpLog.error("Friends - onEncounterError with error " + description);

        // Unlike the other error paths, the server's description is passed on as an extra dialog
        // argument.
        fragment.showReportToSupportDialog(
                R.string.np__error_message_disconnect_from_the_room_title,
                R.string.np__error_message_disconnect_from_the_room_description, description);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onNotifiedAboutPreTournamentTimeLimit(int seconds) {
        NpLog.debug(String.format("Friends - onNotifiedAboutPreTournamentTimeLimit %d", seconds));

        // Start a countdown for the given time.
        fragment.cancelCountdown();
        // Cancelling first keeps a single countdown alive. Seconds become milliseconds, so 30
        // gives a 30000 ms countdown.
        fragment.countdown = fragment.new LoadingCountdown(seconds * 1000);
        fragment.countdown.start();
    }

    @Override
    public void onEnterRoom(Collection<TournamentPlayer> players) {
        NpLog.debug("onEnterRoom with players " + players);

        // New rows are appended after the existing ones. With 2 rows already present, two unseen
        // peers are indexed at 2 and 3, which matches where adapter.add puts them.
        int pos = fragment.adapter.getCount();
        boolean hadPlayers = false;
        String myUserId = ProfileManager.getInstance().getProfile().player.userId;
        for (TournamentPlayer player : players) {
            String userId = player.getUserId();
            // Null ids and the current user are skipped. An already-listed player is still marked
            // online but is not added again, so repeated room snapshots never duplicate rows.
            if (userId != null && !TextUtils.equals(userId, myUserId)) {
                hadPlayers = true;
                fragment.onlinePeerIds.add(userId);
                if (!fragment.peerIndexes.containsKey(userId)) {
                    fragment.peerIndexes.put(userId, pos);
                    fragment.adapter.add(player);
                    ++pos;
                }
            }
        }
        // hadPlayers is set for every other player, including ones already listed, so the list is
        // refreshed whenever online marks may have changed.
        if (hadPlayers) {
            fragment.adapter.notifyDataSetChanged();
        }

        // Update the loading text.
        fragment.updateLoadingTitle();
    }

    @Override
    public void onPlayerEnteredRoom(TournamentPlayer player) {
        String enteredUserId = player.getUserId();
        NpLog.debug("Friends - onPlayerEnteredRoom " + player.name + " id " + enteredUserId);

        // Add the user that joined if we didn't already know about him.
        fragment.onlinePeerIds.add(enteredUserId);
        // There is no null or self check here, unlike onEnterRoom. The index is the count before
        // the add, which is the new row's position.
        if (!fragment.peerIndexes.containsKey(enteredUserId)) {
            // Insert to the end of the list.
            fragment.peerIndexes.put(enteredUserId, fragment.adapter.getCount());
            fragment.adapter.add(player);
        }
        // This runs even for a player who was already listed, since only their online mark may
        // have changed.
        fragment.adapter.notifyDataSetChanged();

        // Update the loading text.
        fragment.updateLoadingTitle();
    }

    @Override
    public void onPlayerLeftRoom(TournamentPlayer player) {
        String leftUserId = player.getUserId();
        NpLog.debug("Friends - onPlayerLeftRoom " + player.name + " id " + leftUserId);

        // Remove the leaving player.
        if (fragment.onlinePeerIds.remove(leftUserId)) {
            fragment.adapter.notifyDataSetChanged();
        }

        // Update the loading text.
        fragment.updateLoadingTitle();
    }

    @Override
    public void onReceiveShowPlayNow() {
        NpLog.debug("Friends - onReceiveShowPlayNow");

        // Waiting is over, so the pre-tournament countdown is stopped.
        fragment.cancelCountdown();

        // Show the play now button/hide the loading text.
        fragment.progressBar.setVisibility(View.GONE);
        fragment.progressText.setVisibility(View.GONE);
        fragment.playNowButton.setVisibility(View.VISIBLE);

        // Update the loading title text.
        String title = fragment.getFormattedString(R.string.np__tournament_loading_friends_loading_bar_title_stop_waiting);
        fragment.loadingTitle.setText(title);
    }

    @Override
    public void onTournamentStart(int timeLimit, int randomSeed) {
        NpLog.debug("Friends - onTournamentStart");

        // With no listener attached, the start is simply dropped.
        if (fragment.listener != null) {
            fragment.listener.onLoadingFinished();
        }
    }
}
