/*
 * Receives tournament service events for the friends results fragment and applies them to the
 * fragment's shared state. Disconnects and errors open the report dialog with id 1, which the
 * fragment's onConfirmed treats as closing the results. Match details store the remaining seconds
 * and, on an open match with time left, start the countdown and reinstall the settings button.
 * Incoming results are first merged with the best result seen for each player in playersById. The
 * adapter rows are then realigned to the merged order by moving or replacing items.
 */
package com.pelverix.android;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Room manager listener - session UI updates
 */
final class FriendsResultsListener extends TournamentListener {

    final TournamentResultsFriendsFragment owner;

    FriendsResultsListener(final TournamentResultsFriendsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onDisconnectFromServer() {
        NpLog.error("Friends - onDisconnectFromServer");
        this.owner.showReportToSupportDialog(R.string.np__error_message_disconnect_from_the_room_title, R.string.np__error_message_disconnect_from_the_room_description, 1, "onDisconnectFromServer");
    }

    @Override
    public final void onEncounterError(final String errorMessage) {
        NpLog.error("Friends - onEncounterError with error " + errorMessage);
        this.owner.showReportToSupportDialog(R.string.np__error_message_disconnect_from_the_room_title, R.string.np__error_message_disconnect_from_the_room_description, 1, errorMessage);
    }

    @Override
    public final void onReceiveMatchDetails(final int secondsLeft) {
        NpLog.debug("onReceiveMatchDetails - secondsLeft " + secondsLeft);
        // Stored even when the match is not open or the value is zero, so onResume and the menu's
        // forfeit check both see the latest value.
        this.owner.secondsLeft = secondsLeft;
        if (this.owner.isActive && this.owner.secondsLeft > 0) {
            // Activate timer
            this.owner.activeBar.setVisibility(View.VISIBLE);
            this.owner.startCountdown();
            // Replace settings icon and set visible
            this.owner.updateSettingsButton();
        }
    }

    @Override
    public final void onReceiveResults(final ArrayList<TournamentPlayerResult> results, boolean isCompleted) {

        // Check for result that drop
        boolean hadResultsReordering = false;
        // Walks backwards so that an item removed at i and re-added at the end lands on an index
        // already visited and is not examined again.
        for (int i = results.size() - 1 ; i >= 0 ; i--) {
            final TournamentPlayerResult result = results.get(i);
            final String userId = result.player.getUserId();
            if (this.owner.playersById.containsKey(userId)) {
                TournamentPlayerResult currentUserResult = this.owner.playersById.get(userId);
                boolean isAnyReordering = false;
                // A player's shown score never drops. If the stored result is 120 and 90 arrives,
                // the 90 is dropped and the stored 120 is put back. If 150 arrives, it becomes the
                // stored result. An equal score leaves the map unchanged.
                if (result.score < currentUserResult.score) {
                    isAnyReordering = true;
                } else if (result.score > currentUserResult.score) {
                    // Override current user result object
                    this.owner.playersById.put(userId, result);
                }
                if (isAnyReordering) {
                    // Setting previous result for the re sorting
                    results.remove(i);
                    results.add(currentUserResult);
                    hadResultsReordering = true;
                }
            }
        }
        // Re-sort list if required
        if (hadResultsReordering) {
            // Only needed when a stored result was appended out of place; otherwise the order is
            // kept as received.
            Collections.sort(results, new TournamentPlayerResult.TournamentPlayerResultScoreComparator());
        }
        
        int index = 0;
        boolean changedPeers = false;
        for (TournamentPlayerResult player : results) {
            final String userId = player.player.getUserId();
            TournamentPlayerResult currentResult = this.owner.peerAdapter.getItem(index);
            if (!TextUtils.equals(userId, currentResult.player.getUserId())) {
                // Check if the user had any result
                boolean foundPlayer = false;
                // Searches every row for the user; on a hit, currentResult is left pointing at
                // that row, which is the one removed below.
                for (int i = 0 ; i < this.owner.peerAdapter.getCount() ; i++) {
                    currentResult = this.owner.peerAdapter.getItem(i);
                    if (TextUtils.equals(userId, currentResult.player.getUserId())) {
                        foundPlayer = true;
                        break;
                    }
                }
                if (foundPlayer) {
                    // Move player
                    this.owner.peerAdapter.remove(currentResult);
                    this.owner.peerAdapter.insert(player, index);
                    changedPeers = true;
                } else {
                    // Weird situation - we didn't have any reference to this user
                    NpLog.error("didReceiveResults: ERROR - Got result on an unknown player with id " + userId);
                }
            } else {
                // Same user already at this row: the row is replaced only on a changed score or
                // playing flag.
                if (player.score != currentResult.score || player.isStillPlaying != currentResult.isStillPlaying) {
                    this.owner.peerAdapter.remove(currentResult);
                    this.owner.peerAdapter.insert(player, index);
                    changedPeers = true;
                }
            }
            index++;
        }
        // Notified once, after all moves.
        if (changedPeers) {
            this.owner.peerAdapter.notifyDataSetChanged();
        }
    }

}
