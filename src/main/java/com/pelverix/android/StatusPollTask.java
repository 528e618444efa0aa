/*
 * Timer task that asks the connection for tournament status on each run while a connection exists
 * and the tournament is started; otherwise it cancels statusTimer, which stops further polls.
 */
package com.pelverix.android;

import java.util.TimerTask;

final class StatusPollTask extends TimerTask {

	final TournamentService tournament;
	
	StatusPollTask(TournamentService tournament) {
		this.tournament = tournament;
	}
	
	@Override
	public final void run() {
		if (tournament.connection != null && tournament.isStarted()) {
			tournament.connection.requestTournamentStatus();
		} else {
			tournament.statusTimer.cancel();
		}
	}
}
