/*
 * Callable that replaces the tournament's connection. It shuts down any existing connection,
 * builds a new TablerController from the argument values and starts it. The argument values are
 * read only when call runs, not when the task is built.
 */
package com.pelverix.android;

import java.util.concurrent.Callable;

final class ConnectRoomTask implements Callable {

	private final RequestArgument hostParam;
	private final RequestArgument portParam;
	private final RequestArgument userKeyParam;
	private final RequestArgument userTokenParam;
	private final RequestArgument sessionTokenParam;
	private final RequestArgument listenerParam;

	final TournamentService tournament;
	
	
	ConnectRoomTask(TournamentService tournament,
			RequestArgument paramHost,
			RequestArgument paramPort,
			RequestArgument paramUserKey,
			RequestArgument paramUserToken,
			RequestArgument paramSessionToken,
			RequestArgument paramListener) {
		this.tournament = tournament;
		
		hostParam = paramHost;
		portParam = paramPort;
		userKeyParam = paramUserKey;
		userTokenParam = paramUserToken;
		sessionTokenParam = paramSessionToken;
		listenerParam = paramListener;
	}

	private Void connectToRoom() {
		try {
			// Shutting down first keeps a single live connection, and clearing the field means a
			// failure below leaves it null rather than pointing at a stopped controller.
			if (tournament.connection != null) {
				tournament.connection.shutdown(true);
				tournament.connection = null;
			}
			
			NpLog.debug("Connecting to room host="+hostParam.get()+" port="+portParam.get()+" user key="+userKeyParam.get());
			// Each argument must hold the type cast here (String host, Integer port, String user
			// key and tokens, TablerListener); a mismatch throws ClassCastException, which the
			// catch logs.
			tournament.connection = new TablerController((String)hostParam.get(),
					(Integer)portParam.get(), (String)userKeyParam.get(),
					(String)userTokenParam.get(), (String)sessionTokenParam.get(),
					(TablerListener)listenerParam.get());
			
			tournament.connection.start();
			
			return null;
			
		} catch (Exception ex) {
			// The error is logged and rethrown to whoever runs call().
			NpLog.error("Failed to connect to the server with the following error "+ex);
			throw ex;
		}
	}
	
	@Override
	public final Object call() {
		// Returns null once the connection has been started.
		return this.connectToRoom();
	}
	
}
