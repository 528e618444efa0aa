package com.pelverix.android;

import java.util.ArrayList;
import java.util.Collection;

/**
 * All callbacks default to doing nothing, so subclasses override only the events they need.
 * TournamentServiceListener calls onTournamentStart with randomSeed as the second argument.
 * onReceiveResults can include quitters with score 0, and its gameOver flag is always true after
 * final ranks.
 */
abstract class TournamentListener {

// -----
// Tournament related events
// -----
	
	/**
	 * The tournament has actually started.
	 * This would be the best time to update your UI about the time limit and such.
	 * 
	 * @param timeLimit The time limit for this tournament
	 * @param randomSeed The seed sent with the tournament start
	 */
	public void onTournamentStart(int timeLimit, int randomSeed) {};
	
	/**
	 * Notifies that the tournament has ended.
	 */
	public void onReportedTournamentEnd() {};
	
	/**
	 * Updated about the player results, in other words, the scores.
	 * 
	 * @param currentRanks A representation for all players and their status. This might include also people who quit the room.
	 * @param gameOver A flag that tells you whether or not the game is over
	 */
	public void onReceiveResults(ArrayList<TournamentPlayerResult> currentRanks, boolean gameOver) {};
	
	/**
	 * Updated about the tournament status.
	 * This includes the players who quit the room.
	 * 
	 * @param status The status of this tournament.
	 */
	public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {};
	
	/**
	 * The player received the additional details about the match
	 * @param leftTime The seconds left in this match.
	 */
	public void onReceiveMatchDetails(int leftTime) {};
	
	/**
	 * Received a request to show play now
	 */
	public void onReceiveShowPlayNow() {};
	
	/**
	 * An event was fired for all players in the current room.
	 * 
	 * @param eventName
	 * 		  The name of the event
	 * @param fireoutcome
	 * 		  The reason why the event was fired
	 */
	public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireoutcome) {};
	
// ----
// Room related events
// ----
	
	/**
	 * The current user just entered a room, his initial presence.
	 * 
	 * @param playersInRoom A list of players in the room
	 */
	public void onEnterRoom(Collection<TournamentPlayer> playersInRoom) {};
	
	/**
	 * A player just entered the room
	 * @param enteredPlayer
	 */
	public void onPlayerEnteredRoom(TournamentPlayer enteredPlayer) {};
	
	/**
	 * A player left the room
	 * @param leftPlayer
	 */
	public void onPlayerLeftRoom(TournamentPlayer leftPlayer) {};

// ----
// Communication related events
// ----
	
	/**
	 * Tournament data received
	 * 
	 * @param info The message that we've received from a player
	 */
	public void onReceiveTournamentUpdate(NextpeerTournamentCustomMessage info) {};
	
	/**
	 * An unreliable data arrived from a specific player.
	 * Keep in mind that unlike the regular tournament update event, on slow clients, many packets can be lost using this method.
	 * 
	 * @param info
	 * 		The message we've received from the player
	 */
	public void onReceiveUnreliableTournamentUpdate(NextpeerTournamentCustomMessage info) {};
	
	
// ----
// Life cycle methods
// ----
	
	/**
	 * Notifies about the time limit before the tournament.
	 * 
	 * @param secondsLeft The time we have left.
	 */
	public void onNotifiedAboutPreTournamentTimeLimit(int secondsLeft) {};
	
	/**
	 * Failed to sign in to the tournament.
	 */
	public void onTournamentFailedToSignIn() {};
	
	/**
	 * Encountered an error.
	 * @param errorMessage Readable description of the error
	 */
	public void onEncounterError(String errorMessage) {};
	
	/**
	 * The player was disconnected from the tournament server
	 */
	public void onDisconnectFromServer() {};
	
}
