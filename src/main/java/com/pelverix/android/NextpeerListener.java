package com.pelverix.android;

/**
 * Catch Nextpeer events across the application.
 */
public abstract class NextpeerListener {

	/**
	 * Called when a tournament should start.
	 * 
	 * @param startData
	 *            The data for the tournament.
	 */
	public abstract void onTournamentStart(NextpeerTournamentStartData startData);

	/**
	 * Called when a tournament should end.
	 * 
	 * @param endData
	 *            The data for the tournament.
	 */
	public abstract void onTournamentEnd(NextpeerTournamentEndData endData);

	/**
	 * Asks the listener whether a certain tournament is supported.
	 * 
	 * @return Whether the tournament is supported or not.
	 */
	public boolean onSupportsTournament(String tournamentId) {

		// By default every tournament is accepted. Override this to decline some of them by id.
		return true;
	}

	/**
	 * Called when a synchronized event is received.
	 * 
	 * @param event
	 *            The event that was received.
	 * @param eventFire
	 *            The event fire object, used to respond to the event.
	 */
	public void onReceiveSynchronizedEvent(String event, NextpeerSynchronizedEventFire eventFire) {}

	/**
	 * Called when the Nextpeer UI currently shown becomes visible.
	 */
	public void onNextpeerAppear() {

    }

    /**
     * Called when the Nextpeer UI currently shown becomes hidden.
     */
    public void onNextpeerDisappear() {

    }

    /**
     * Called when the user presses 'Return to Game'.
     */
    public void onNextpeerReturnToGame() {

    }

    /**
     * Called when a tournament status info is received.
     */
    public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo tournamentStatusInfo) {

    }

    /**
     * Called when a tournament custom message is received.
     */
    public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {

    }

    /**
     * Called when an unreliable tournament custom message is received.
     */
    public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {

    }
}
