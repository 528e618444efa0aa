package com.pelverix.android;

/**
 * The numeric values follow the session's progress. onRoomUserLeft compares them with <= and ==,
 * so any new state must keep this order.
 */
enum TournamentServiceState {
	
	/**
	 * On connecting to the server
	 */
	NPTournamentServiceState_Connecting(0),
	
	/**
	 * On waiting for the server to allocate a room for this match.
	 * In this state, the client has a connection with the server
	 */
	NPTournamentServiceState_WaitingForRoom(1),
	
	/**
	 * In this state, the client has entered a room.
	 */
	NPTournamentServiceState_EnteredRoom(2),
	
	/**
	 * In this state, the tournament already started and is being played.
	 */
	NPTournamentServiceState_StartedTournament(3),
	
	/**
	 * This state indicates the tournament has finished.
	 */
	NPTournamentServiceState_FinishedTournament(4),
	
	
	/**
	 * This state indicates that the client has been disconnected
	 */
	NPTournamentServiceState_Disconnected(5);
	
	

	private int value;
	
	private TournamentServiceState(int i) {
		value = i;
	}

	public final int getValue() {
		return value;
	}

}
