package com.pelverix.android;

/**
 * Each code is the value carried on the wire as a MessageEvent type. Incoming events are matched
 * by code, so changing one breaks agreement with the server. Codes 6, 8 and 9 have no constant.
 */
enum TablerEvent {
	// Is sent to the user to indicate that the server is about to start the
	// tournament
	kNPTablerEventStartTournament(1),

	// Is sent by the user to indicate that it's about to disconnect from the
	// server
	kNPTablerEventAboutToDisconnect(2),

	// Indicates that the tournament has ended
	kNPTablerEventFinishedTournament(3),

	// Asks the server to send the current tournament status
	kNPTablerEventRequestUpdate(4),

	// Asks the server for a rejoin
	kNPTablerEventRequestRejoin(5), 
	kNPTablerEventPreTournamentTimerStarted(7),

	// Sent to the client to notify on notices
	kNPTablerEventNotice(10),

	// Notifies users if they are being moved to another room
	kNPTablerEventBumpedToAnotherRoom(11),

	// Reports a user's final score
	kNPTablerEventFinalScore(12),

	// Final ranks and scores of the tournament
	kNPTablerEventFinalRanks(13),

	// Is sent by the client with the final score when the user died
	kNPTablerEventUserDied(14),

	// Notifies on achievements earned by the user
	kNPTablerEventUserEarnedAchievement(15),

	// Sent by the server to notify the client to show a popup message
	kNPTablerEventShowPopup(16),

	// Notifies that a popup message was dismissed
	kNPTablerEventDismissedPopup(17),

	kNPTablerEventNotificationBroadcast(18),

	// Chat event
	kNPTablerEventChatEvent(19), 
	kNPTablerEventUserSupportsUnifiedVcurrency(20),

	// Notifies on a change of a player's status during a tournament game
	kNPTablerEventPlayerStatusChanged(21), 
	kNPTablerEventCurrencyDelta(22),
	kNPTablerEventTournamentPulse(23), 
	kNPTablerEventRequestTournamentResultNotification(24), 
	kNPTablerEventShowPlayNow(25),
	kNPTablerEventPlayNow(26),
	kNPTablerEventTournamentStatusRequest(27),
	kNPTablerEventTournamentStatusResponse(28),
	kNPTablerEventUdpAddressUpdate(29),
	/**
	 * Sync handshake: the client registers (30), the server reports the firing (31), and the
	 * client acknowledges it (32).
	 */
	kNPTablerEventRegisterSyncronizedEvent(30),
	kNPTablerEventSyncronizedEventFired(31),
	kNPTablerEventSyncronizedEventFireAck(32),
	kNPTablerEventPlayAgainRequested(33), 

	// Is sent by the client on interval to indicate it is still online
	kNPTablerEventHeartbeat(99);

	private final int code;

	private TablerEvent(final int code) {
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
