package com.pelverix.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every callback does nothing by default, so subclasses override only what they need. Most
 * callbacks run on the dispatchHandler thread. onDataReceived is called directly from the UDP
 * listener. onSyncEventFired can also run on the thread that called registerSyncEvent. Missing
 * "time" or "seed" values arrive as 0. onErrorMessage may receive null. In onFinalRanks, users
 * keeps the server's order, tournamentData may be null, and only entries with both an id and a
 * score are included.
 */
abstract class TablerListener {

	/**
	 * Invoked when the app has established a connection with the
	 * tournament server.
	 */
	public void onConnected() { }

	/**
	 * Invoked when a server is about to start a tournament.
	 *
	 * @param timeInSeconds the value of the "time" field sent by the server
	 */
	public void onPreTournamentTimer(int timeInSeconds) { }

	/**
	 * Invoked when the tournament match has started.
	 *
	 * @param inTimeSeconds the value of the "time" field sent by the server
	 * @param levelSeed the value of the "seed" field sent by the server
	 */
	public void onStartTournament(int inTimeSeconds, int levelSeed) { }

	/**
	 * Invoked when the tournament has ended.
	 */
	public void onTournamentOver() { }

	/**
	 * Invoked when the user has disconnected from the server.
	 */
	public void onDisconnected() { }

	/**
	 * Invoked when there's an error inside the tabler connection
	 *
	 * @param errorMessage the message of the occurred error
	 */
	public void onErrorMessage(String errorMessage) { }

	/**
	 * Invoked when a registered sync event is fired.
	 *
	 * @param eventName The name of the sync event who's outcome is reported.
	 * @param reason The reason the event handler was fired.
	 */
	public void onSyncEventFired(String eventName, EventRegistry.FireOutcome reason) {}

	/**
	 *  Final ranks and scores list
	 * @param users The user-IDs who participated in the tournament
	 * @param scores Score for each of the user-IDs
	 * @param tournamentData Tournament information
	 */
	public void onFinalRanks(final ArrayList<String> users, final Map<String, Integer> scores, final Map<String, Object> tournamentData) { }

	/**
	 * Invoked when the details of the tournament room are reported.
	 *
	 * @param players The players in the tournament room.
	 */
	public void onRoomDetails(final List<TournamentPlayer> players) { }

	/**
	 * Invoked when a player within the tournament has entered the room.
	 *
	 * @param user The information about that user
	 */
	public void onRoomUserJoined(final Map<String, Object> user) { }

	/**
	 * Invoked when a player within the tournament has left the room.
	 *
	 * @param user The information about that user
	 */
	public void onRoomUserLeft(final Map<String, Object> user) { }

	/**
	 * Invoked when a message is received from one of the other players in the room.
	 *
	 * @param data the received data
	 * @param fromPlayer the player token
	 */
	public void onDataReceived(final byte[] data, final String fromPlayer) { }

	/**
	 * Tournament custom message
	 * @param message the content of the message
	 */
	public void onTournamentCustomMessage(final Map<String, Object> message) { }

	/**
	 * Invoked when the tournament status has been received.
	 *  @param data Contents of the received tournament status
	 *
	 */
	public void onTournamentStatus(final Map<String, Object> data) { }

	/**
	 * Invoked when the pulse of the tournament-match has been received
	 * @param data The data received from the server
	 */
	public void onTournamentPulse(final Map<String, Object> data) { }

	/**
	 * Invoked when the server asks to show the play now option
	 */
	public void onShowPlayNow() { }
}
