/*
 * Relays room events from TournamentListener to one RandomLoadingFragment, whose peers list backs
 * its peerAdapter. A room snapshot replaces the whole list through setPeers, which leaves out the
 * current user. Later joins and leaves edit that list directly by TournamentPlayer equality.
 * Errors open the report-to-support dialog, a time-limit notice restarts the
 * PreTournamentCountdown, and a start is forwarded to callbacks when they are set.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;

import java.util.Collection;

final class RandomLoadingListener extends TournamentListener {

    final RandomLoadingFragment fragment;

    RandomLoadingListener(final RandomLoadingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTournamentFailedToSignIn() {
        NpLog.debug("Random - onTournamentFailedToSignIn");

        fragment.showReportToSupportDialog(
                R.string.np__error_message_failed_to_connect_to_the_room_title,
                R.string.np__error_message_failed_to_connect_to_the_room_description);
    }

    @Override
    public void onDisconnectFromServer() {
        NpLog.error("Random - onDisconnectFromServer");

        fragment.showReportToSupportDialog(
                R.string.np__error_message_disconnect_from_the_room_title,
                R.string.np__error_message_disconnect_from_the_room_description);
    }

    @Override
    public void onEncounterError(String description) {
        NpLog.error("Random - onEncounterError with error " + description);

        // The server's description is passed as an extra dialog argument.
        fragment.showReportToSupportDialog(
                R.string.np__error_message_disconnect_from_the_room_title,
                R.string.np__error_message_disconnect_from_the_room_description, description);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onNotifiedAboutPreTournamentTimeLimit(int timeToTournamentStart) {
        NpLog.debug(String.format("Random - onNotifiedAboutPreTournamentTimeLimit %d", timeToTournamentStart));

        // Start a countdown for the given time.
        fragment.cancelCountdown();
        // Cancelling first leaves only one countdown running. Seconds become milliseconds, so 10
        // gives 10000 ms and ticks of 10, 9 and so on.
        fragment.countdown = fragment.new PreTournamentCountdown(timeToTournamentStart * 1000);
        fragment.countdown.start();
    }

    @Override
    public void onEnterRoom(Collection<TournamentPlayer> players) {
        NpLog.debug("Random - onEnterRoom with " + players);

        // setPeers clears the list, rebuilds it and notifies the adapter. The title counts players
        // through the room manager, not through peers.
        fragment.setPeers(players);
        fragment.updateLoadingTitle();
    }

    @Override
    public void onPlayerEnteredRoom(TournamentPlayer player) {
        // contains and remove below rely on TournamentPlayer equality.
        String userId = player.getUserId();
        NpLog.debug("Random - onPlayerEnteredRoom " + player.name + " id " + userId);

        // Check if we know about this player, and add him if not.
        if (!fragment.peers.contains(player)) {
            // Insert to the end of the list.
            fragment.peers.add(player);
            fragment.peerAdapter.notifyDataSetChanged();

            // Update the loading Text
            fragment.updateLoadingTitle();
        }
    }

    @Override
    public void onPlayerLeftRoom(TournamentPlayer player) {
        String userId = player.getUserId();
        NpLog.debug("Random - onPlayerLeftRoom " + player.name + " id " + userId);

        // Remove the leaving player.
        fragment.peers.remove(player);
        fragment.peerAdapter.notifyDataSetChanged();

        // Update the loading Text
        fragment.updateLoadingTitle();
    }

    @Override
    public void onTournamentStart(int timeLimit, int randomSeed) {
        NpLog.debug("Random - onTournamentStart");

        // If the delegate is detached and callbacks is null, the start is dropped.
        if (fragment.callbacks != null) {
            fragment.callbacks.onTournamentStarted();
        }
    }
}
