/*
 * Handles the replay button. It always logs the event and finishes the tournament service, even
 * with no callback set, and then asks the callback, if present, to play the match again.
 */
package com.pelverix.android;

import android.view.View;

final class FriendsResultsPlayAgainClickListener implements View.OnClickListener {

    final TournamentResultsFriendsFragment owner;

    FriendsResultsPlayAgainClickListener(TournamentResultsFriendsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_FRIENDS_PLAY_AGAIN");
        TournamentService.getInstance().finish();
        if (this.owner.callback != null) {
            this.owner.callback.onPlayAgain(this.owner.match);
        }
    }
}
