/*
 * Receives the connection callbacks, updates the shared TournamentService fields (state,
 * playersById, quitPlayers, results, isPaused and timing values) and then passes each event on to
 * every registered listener. Each broadcast is bracketed by beginBroadcast and finishBroadcast.
 * Joins and leaves before the start change playersById directly, while leaves during play go to
 * quitPlayers, so that status and final-rank reports list those players as quit with score 0.
 * Game-controlled items take their results from pulses and all others from final ranks; both paths
 * disconnect once the game is over.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class TournamentServiceListener extends TablerListener {

	final TournamentService tournament;
	
	TournamentServiceListener(TournamentService tournament) {
		super();
		this.tournament = tournament;
	}

	/**
	 * Set when an error or a disconnect is reported, so only the first of the two reaches
	 * listeners. It is cleared in onConnected, onRoomDetails and onStartTournament, each of which
	 * starts a new reporting session.
	 */
	private boolean errorReported = false;
	
	@Override
	public final void onTournamentStatus(Map<String, Object> data) {
		NpLog.debug("didReceiveTournamentStatus :"+data.toString());
		
		// -------------------------------
		// Update the results object
		// -------------------------------
		
		{
			// Rebuilt from scratch on each status message and then stored in tournament.results,
			// so earlier entries never carry over.
			ArrayList<NextpeerTournamentPlayerResult> results = new ArrayList<NextpeerTournamentPlayerResult>();
			
			String playerId;
			TournamentPlayer player;
			NextpeerTournamentPlayer npPlayer;
			NextpeerTournamentPlayerResult status;
			
			int score;				// score as provided by server
			boolean isStillPlaying; // playing as provided by server
			
			// Expects data to hold a "players" list of maps with "playerId" (String), "score"
			// (Integer) and "isStillPlaying" (Integer); other types fail the casts with a
			// ClassCastException.
			for (Map<String, Object> singlePlayerStatus : (ArrayList<Map<String, Object>>)data.get("players")) {
				// Get player id and the player object
				playerId = (String)singlePlayerStatus.get("playerId");
				
				// Players that findQuitPlayer returns are left out of this pass, so only the
				// quitPlayers loop below adds entries for them.
				if (tournament.findQuitPlayer(playerId) != null) {
					continue;
				}
				
				// Get player score and if still playing
				score = (Integer)singlePlayerStatus.get("score");
				// The server sends the playing flag as an integer: 1 means still playing, and any
				// other value, such as 0, means finished.
				isStillPlaying = ((Integer)singlePlayerStatus.get("isStillPlaying")) == 1;
								
				player = tournament.getPlayerById(playerId);
				// Ids missing from playersById are dropped without a log, so the status can list
				// fewer players than the server sent.
				if (player != null) {
					npPlayer = new NextpeerTournamentPlayer(playerId, player.name, player.imageUrl, player.isRecording);
					status = new NextpeerTournamentPlayerResult(npPlayer, isStillPlaying, false, score);
					results.add(status);
				}
				
			}
			
			// Add players who quit the room
			NextpeerTournamentPlayer playerInRoom;
			// Every player in quitPlayers is reported as quit, not playing, with score 0.
			for (TournamentPlayer quittedPlayer : tournament.quitPlayers) {
				playerInRoom = new NextpeerTournamentPlayer(quittedPlayer.getUserId(), quittedPlayer.name, quittedPlayer.imageUrl, quittedPlayer.isRecording);
				status = new NextpeerTournamentPlayerResult(playerInRoom, false, true, 0);
				results.add(status);
			}
		
			
			tournament.results = results;
				
		}
		
		
		// Listeners get a wrapper around the same list that was just stored in tournament.results.
		final NextpeerTournamentStatusInfo statusInfo = new NextpeerTournamentStatusInfo(tournament.results);
		
		// count is the number of listeners; looping from count down to 1 and reading index i-1
		// visits indices count-1 through 0. Every broadcast below follows the same pattern.
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onReceiveTournamentStatus(statusInfo);
		}
		tournament.listeners.finishBroadcast();
		
	}
	

	@Override
	public final void onStartTournament(int secondsLimit, int randomSeed) {
		NpLog.debug("didTournamentStart with time["+secondsLimit+"] and seed ["+randomSeed+"]");
		
		// onRoomUserLeft reads this state to record leaving players as quits instead of removing
		// them.
		tournament.state = TournamentServiceState.NPTournamentServiceState_StartedTournament;
		
		// ---
		tournament.timeLimit = secondsLimit;
		tournament.randomSeed = randomSeed;
		// Clearing isPaused re-arms onTournamentOver, which uses the flag to send the end event
		// only once.
		tournament.isPaused = false;
		this.errorReported = false;

		// clean old results, if exists
		tournament.results = null;
		
		// Start time in whole seconds, truncated from milliseconds; for example, a reading of
		// 12,345,678 ms is stored as 12,345.
		tournament.startTimeSeconds = (int)(System.currentTimeMillis() / 1000); 
		
		tournament.startStatusTimer();
		

		
		// ---
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onTournamentStart(tournament.timeLimit, tournament.randomSeed);
		}
		tournament.listeners.finishBroadcast();
		
	}

	@Override
	public final void onRoomUserJoined(Map<String, Object> data) {
		// The player is built from the raw payload and stored under its user id before listeners
		// hear of it.
		TournamentPlayer joinedPlayer = new TournamentPlayer(data);
		
		tournament.playersById.put(joinedPlayer.getUserId(), joinedPlayer);
		
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onPlayerEnteredRoom(joinedPlayer);
		}
		tournament.listeners.finishBroadcast();
		
	}

	@Override
	public final void onRoomUserLeft(Map<String, Object> data) {
		
		TournamentPlayer leftPlayer = new TournamentPlayer(data);
		
		// States up to EnteredRoom (Connecting, WaitingForRoom and EnteredRoom, values 0 to 2)
		// remove the player and notify listeners; a leave in FinishedTournament or Disconnected
		// (values 4 and 5) is ignored.
		if (tournament.state.getValue() <= TournamentServiceState.NPTournamentServiceState_EnteredRoom.getValue()) {
			tournament.playersById.remove(leftPlayer.getUserId());
			
			final int count = tournament.listeners.beginBroadcast();
			for (int i = count; i>0; i--) {
				tournament.listeners.getBroadcastItem(i-1).onPlayerLeftRoom(leftPlayer);
			}
			tournament.listeners.finishBroadcast();
			
		} else if (tournament.state.getValue() == TournamentServiceState.NPTournamentServiceState_StartedTournament.getValue()) {
			// If the user left the room already connected, we add him here to the quits list, to be updated with the next pulse.
			final TournamentPlayer quittedPlayer = tournament.getPlayerById(leftPlayer.getUserId());
			if (quittedPlayer == null) {
				NpLog.error("Couldn't locate player with ID "+leftPlayer.getUserId()+", in order to mark him as quit.");
			} else {
				// Inserted at the front, so the latest quitter comes first among the quit entries
				// of later status and rank reports. Listeners get no onPlayerLeftRoom call in this
				// case.
				tournament.quitPlayers.add(0, quittedPlayer);
			}
		}
	}

	@Override
	public final void onTournamentOver() {
		// State becomes FinishedTournament even when the end was already reported.
		tournament.state = TournamentServiceState.NPTournamentServiceState_FinishedTournament;
		
		// isPaused doubles as the "end already reported" flag: the first call sets it and
		// broadcasts, and later calls return here until onStartTournament clears it.
		if (tournament.isPaused) {
			return;
		}
		
		NpLog.debug("didReportedTournamentEnd");
		tournament.isPaused = true;

		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onReportedTournamentEnd();
		}
		tournament.listeners.finishBroadcast();
		
	}

	@Override
	public final void onFinalRanks(ArrayList<String> playersOrdered, Map<String,Integer> totalScores, Map<String, Object> matchDetails) {
		// Without a current item nothing is reported, not even the match details.
		if (tournament.currentItem == null) {
			return;
		}
		
		// Handle a match
		if (matchDetails != null) {
			NpLog.debug("handleMatchOverData - "+matchDetails);
			if (matchDetails != null && matchDetails.containsKey("data")) {
				Map<String, Object> matchData = (Map<String, Object>) matchDetails.get("data");
				// secondsLeft must be an Integer; it is stored in matchSecondsLeft before
				// listeners hear it.
				if (matchData.containsKey("secondsLeft")) {
					int leftTime = (Integer) matchData.get("secondsLeft");
					tournament.matchSecondsLeft  = leftTime;

					final int count = tournament.listeners.beginBroadcast();
					for (int i = count; i>0; i--) {
						tournament.listeners.getBroadcastItem(i-1).onReceiveMatchDetails(leftTime);
					}
					tournament.listeners.finishBroadcast();
				}
			}
		}
		
		
		// Game-controlled items take their results from onTournamentPulse, so here they stop after
		// the match details and do not disconnect.
		if (tournament.currentItem.getTypeId() == Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue()) {
			return;
		}
		
		// -------------------------------
		// Update the results object
		// -------------------------------
		ArrayList<TournamentPlayerResult> results = new ArrayList<TournamentPlayerResult>();
		// The order of playersOrdered is kept, so the list is the final ranking; for example, ids
		// [b, a] with scores {a: 10, b: 30} give b with 30, then a with 10.
		for (String playerId : playersOrdered) {
			TournamentPlayer player = tournament.getPlayerById(playerId);
			
			// Ids not found in playersById, or with no entry in totalScores, are logged and
			// skipped, so the list can be shorter than playersOrdered.
			if (player == null) {
				NpLog.error("didReceiveFinalRankings - " + "Can't locate player with ID  " + playerId + ", skipping. Count of players "+tournament.playersById.size());
				continue;
			}
			
			Integer theScore = totalScores.get(playerId);
			if (theScore==null) {
				NpLog.error("didReceiveFinalRankings - " + "Couldn't restore a score for player with ID " + playerId + ", skipping.");
				continue;
			}
			
			// Keep the result
			TournamentPlayerResult result = new TournamentPlayerResult(player, theScore, false, false);
			results.add(result);
		}
		
		// Add players who quit the room
		for (TournamentPlayer rp : tournament.quitPlayers) {
			TournamentPlayerResult result = new TournamentPlayerResult(rp, 0, false, true);
			results.add(result);
		}

		
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			// gameOver is always true here, because final ranks end the game.
			tournament.listeners.getBroadcastItem(i-1).onReceiveResults(results, true);
		}
		tournament.listeners.finishBroadcast();
		
		// We've just received final rankings
		TournamentService.disconnectFromServer(tournament, true);
	}

	@Override
	public final void onDataReceived(byte[] data, String playerId) {
		// Unreliable data is forwarded only while the tournament is started.
		if (tournament.isStarted()) {
			
			final int count = tournament.listeners.beginBroadcast();
			
			if (count > 0) {

				// The message copies the sender's name, image and recording flag, so data is
				// dropped when findPlayer returns null for the id.
				TournamentPlayer sender = tournament.findPlayer(playerId);
				if (sender != null) {
					
					NextpeerTournamentCustomMessage message = new NextpeerTournamentCustomMessage(playerId, sender.name, sender.imageUrl, data, sender.isRecording);
					
					for (int i = count; i>0; --i) {
						tournament.listeners.getBroadcastItem(i-1).onReceiveUnreliableTournamentUpdate(message);
					}
					tournament.listeners.finishBroadcast();
					
				} else {
					tournament.listeners.finishBroadcast();
				}
			}

		}
	}

	@Override
	public final void onTournamentCustomMessage(Map<String, Object> data) {
		if (tournament.isStarted()) {
			
			final int count = tournament.listeners.beginBroadcast();
			
			if (count > 0) {
				
				// The payload is read from the map keys "customBuffer" (byte[]), "name" and
				// "profileImage", plus the optional keys "id" and "bot".
				byte[] content = (byte[])data.get("customBuffer");
				String name = (String)data.get("name");
				String image = (String)data.get("profileImage");
				// A missing id becomes the placeholder "ERROR_NO_PLAYER_ID" rather than null, and
				// a missing bot flag means false; only the integer 1 marks a bot.
				String id = data.containsKey("id") ? (String)data.get("id") : "ERROR_NO_PLAYER_ID";
				boolean isBot = data.containsKey("bot") ? ((Integer)data.get("bot")) == 1 : false;
				
				NextpeerTournamentCustomMessage message = new NextpeerTournamentCustomMessage(id, name, image, content, isBot);
				
				for (int i = count; i>0; --i) {
					tournament.listeners.getBroadcastItem(i-1).onReceiveTournamentUpdate(message);
				}
				
			}

			// Runs whether or not there were listeners, closing the broadcast begun above.
			tournament.listeners.finishBroadcast();
			
		}
	}

	@Override
	public final void onTournamentPulse(Map<String, Object> data) {
		if (tournament.currentItem == null) {
			return;
		}
		
		// Pulses matter only for game-controlled items; every other item type is ranked by
		// onFinalRanks.
		if (tournament.currentItem.getTypeId() != Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue()) {
			return;
		}
		
		ArrayList<Map<String,Object>> serializedPlayerInfoList = (ArrayList<Map<String,Object>>)data.get("users");
		NpLog.debug("didReceiveTournamentPulse with "+serializedPlayerInfoList.size()+" players");
		
		// Unserialization of the payload
		
		Map<String,Object> serializedPlayerInfo;
		String userId;
		TournamentPlayer player;
		Number score;
		Number deadFlag;
		
		// Starts false and becomes true as soon as any kept entry is still playing.
		boolean hasPlayingPlayers = false;			
		boolean isStillPlaying;		// Determine if this player is still playing
		
		ArrayList<TournamentPlayerResult> results = new ArrayList<TournamentPlayerResult>();
		
		for (int i = 0; i<serializedPlayerInfoList.size(); ++i) {
			serializedPlayerInfo = serializedPlayerInfoList.get(i);
			userId = (String)serializedPlayerInfo.get("userId");
			score = (Number)serializedPlayerInfo.get("score");
			deadFlag = (Number)serializedPlayerInfo.get("dead");
			// Entries missing userId, score or dead are skipped; score and dead are read as
			// Number, so any numeric type is accepted.
			if (userId == null || score == null || deadFlag == null) {
				NpLog.error("didReceiveTournamentPulse - Player info a tournament pulse is missing some fields, skipping. Original data is: "+serializedPlayerInfo);
				continue;
			}
			
			player = tournament.findPlayer(userId);
			if (player == null) {
				NpLog.error("didReceiveTournamentPulse - Can't locate player with ID  " + userId + ", skipping.");
				continue;
			}
			
			// A dead flag of 1 means the player is out, and any other value, such as 0, means
			// still playing.
			isStillPlaying = deadFlag.intValue() == 1 ? false : true;
			
			// if any of them are still playing, we'll have to continue
			hasPlayingPlayers |= isStillPlaying;
			
			// keep a collection of players
			TournamentPlayerResult result = new TournamentPlayerResult(player, score.intValue(), isStillPlaying, false);
			results.add(result);
		}
		
		// Update the listener
		
		// when no player is still playing, the game has ended.
		
		
		final int count = tournament.listeners.beginBroadcast();
		for (int j = count; j>0; j--) {
			// For example, dead flags [1, 0] give gameOver false, while [1, 1] give gameOver true;
			// an empty list, or one where every entry was skipped, also counts as over.
			tournament.listeners.getBroadcastItem(j-1).onReceiveResults(results, !hasPlayingPlayers);
		}
		tournament.listeners.finishBroadcast();
		
		
		// The disconnect comes only after listeners have seen the final results.
		if (!hasPlayingPlayers) {
			TournamentService.disconnectFromServer(tournament, true);
		}
		
	}

	@Override
	public final void onShowPlayNow() {
		// Status is marked pending before listeners are told to show play now.
		tournament.markStatusPending();
		
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onReceiveShowPlayNow();
		}
		tournament.listeners.finishBroadcast();
	}

	@Override
	public final void onRoomDetails(List<TournamentPlayer> playersInRoom) {
		
		NpLog.debug("didEnterRoom");
		
		// Entering a room replaces the whole player map and resets the error flag for the new
		// session.
		tournament.state = TournamentServiceState.NPTournamentServiceState_EnteredRoom;
		this.errorReported = false;
		
		tournament.playersById.clear();
		for (TournamentPlayer p : playersInRoom) {
			tournament.playersById.put(p.getUserId(), p);
		}
		
		ProfileManager session = ProfileManager.getInstance();
		// Without a session or profile the method returns here, after the map is filled but before
		// the local player is added or onEnterRoom is sent.
		if (session == null) { return; }
		UserProfile profile = session.getProfile();
		if (profile == null) { return; }
		UserProfile.PlayerInfo pInfo = profile.player;
		
		// Add our own user if missing
		TournamentPlayer localPlayer = tournament.getPlayerById(pInfo.userId);
		// If the room list lacked the local user, it is added from the profile with isRecording
		// false.
		if (localPlayer == null) {
			localPlayer = new TournamentPlayer(pInfo.getName(), pInfo.userId, pInfo.getImageUrl(), false);
			tournament.playersById.put(pInfo.userId, localPlayer);
		}
		
		// Notify all registered listeners
		final int count = tournament.listeners.beginBroadcast();
		if (count > 0) {
			// All players, the local one included, are passed to listeners in one collection.
			Collection<TournamentPlayer> plays = tournament.playersById.values();
			
			for (int i = count; i>0; i--) {
				tournament.listeners.getBroadcastItem(i-1).onEnterRoom(plays);
			}
		}
		tournament.listeners.finishBroadcast();
		
	}
	

	@Override
	public final void onErrorMessage(String message) {
		NpLog.error("didEncounterError: "+message);
		
		// Only the first error or disconnect in a session is reported; a later one is only logged.
		if (!this.errorReported) {
			this.errorReported = true;
		} else {
			NpLog.debug("reported on error in this session, avoid reporting the callback");
			return;
		}
		
		// The disconnect happens before listeners hear of the error, and passes false, unlike the
		// true used after a finished game.
		TournamentService.disconnectFromServer(tournament, false);
		
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onEncounterError(message);
		}
		tournament.listeners.finishBroadcast();
		
	}
	
	
	@Override
	public final void onConnected() {
		
		NpLog.debug("TournamentService - didConnectToServer");
		
		// After connecting, the state stays WaitingForRoom until onRoomDetails moves it to
		// EnteredRoom.
		tournament.state = TournamentServiceState.NPTournamentServiceState_WaitingForRoom;
		this.errorReported = false;
		
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		AccountManager am = AccountManager.getInstance();
		// The handshake goes out before the start request, carrying the user id, device id,
		// version string and client type.
		tournament.connection.sendConnect(am.getUserId(), deviceInfo.getDeviceId(), "1.5.0", SdkConstants.CLIENT_TYPE);
		
		// A non-zero matchId starts that match; otherwise a round starts from roomId and the
		// current item, which must then be non-null.
		if (tournament.matchId != 0) {
			tournament.connection.startTournament(tournament.matchId);
		} else {
			tournament.connection.startRound(tournament.roomId,
					tournament.currentItem.getLimit(),
					tournament.currentItem.getPublicId()
				);
		}
	}

	@Override
	public final void onDisconnected() {
		NpLog.debug("didDisconnectFromServer");
		
		
		// Shares errorReported with onErrorMessage, so a disconnect that follows an error in the
		// same session is not reported again.
		if (!this.errorReported) {
			this.errorReported = true;
		} else {
			NpLog.debug("reported on error in this session, avoid reporting the callback");
			return;
		}
		
		TournamentService.disconnectFromServer(tournament, false);
		
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			tournament.listeners.getBroadcastItem(i-1).onDisconnectFromServer();
		}
		tournament.listeners.finishBroadcast();
		
	}

	@Override
	public final void onPreTournamentTimer(int leftTime) {
		NpLog.debug("didNotifiedAboutPreTournamentTimeLimit "+leftTime);
		
		final int count = tournament.listeners.beginBroadcast();
		for (int i = count; i>0; i--) {
			// The countdown value before the tournament starts is passed on unchanged.
			tournament.listeners.getBroadcastItem(i-1).onNotifiedAboutPreTournamentTimeLimit(leftTime);
		}
		tournament.listeners.finishBroadcast();
		
	}

	@Override
	public final void onSyncEventFired(String eventName, EventRegistry.FireOutcome fireOutcome) {

		// Try to convert the reason to public API reason
		NextpeerSynchronizedEventFire nextpeerFireReason = NextpeerSynchronizedEventFire.ALL_REACHED;
		// The ALL_REACHED set just above is only a starting value; the switch sets the real reason
		// or marks the outcome as not convertible.
		boolean converted = true;
		switch (fireOutcome) {
			case ALL_REACHED:
				nextpeerFireReason = NextpeerSynchronizedEventFire.ALL_REACHED;
				break;

			case ALREADY_FIRED:
				nextpeerFireReason = NextpeerSynchronizedEventFire.ALREADY_FIRED;
				break;

			case TIMEOUT:
				nextpeerFireReason = NextpeerSynchronizedEventFire.TIMEOUT;
				break;

			// Any other outcome is logged below and the event is not broadcast.
			default:
				converted = false;
		}

		if (converted) {
			// Notify all registered listeners
			final int count = tournament.listeners.beginBroadcast();
			for (int i = count; i > 0; --i) {
				tournament.listeners.getBroadcastItem(i-1).onReceiveSynchronizedEvent(eventName, nextpeerFireReason);
			}
			tournament.listeners.finishBroadcast();
			
		} else {
			NpLog.error("didReceiveSynchronizedEvent. Could not convert the SyncEventFireReason " + fireOutcome + " to the NextpeerSyncEventFire. Ignoring sync event " + eventName);
		}
		
	}
}
