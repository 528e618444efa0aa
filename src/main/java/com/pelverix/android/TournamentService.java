/*
 * A single shared instance from create() tracks one tournament session at a time. connectToRoom
 * and connectToMatch reset the per-session state, enter the Connecting state and ask
 * WebServiceClient to sign on, passing callback objects built around this service. After sign-in,
 * parseSignInResponse stores the server address and port, and onSignInSucceeded runs a
 * ConnectRoomTask with those values; on failure, onSignInFailed resets the state and notifies the
 * listeners. The score, data and recording methods only reach the TablerController connection
 * while isConnectedToTournament holds. disconnect clears the players and shuts the connection
 * down.
 */
package com.pelverix.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Timer;

final class TournamentService {

	/**
	 * Stays null until create() is called, so getInstance returns null before that.
	 */
	private static TournamentService instance;
	
	volatile ListenerList<TournamentListener> listeners = new ListenerList<TournamentListener>();
	boolean isSignedIn;
	boolean isPaused;
	volatile boolean isSignInInProgress;
	
	TournamentServiceState state;
	
	RequestHandle pendingRequest;
	Tournament currentItem;
	/**
	 * Set to 1 in the constructor and passed to signOnToRoom; nothing shown here changes it.
	 */
	int roomId;
	int randomSeed;
	int timeLimit;
	/**
	 * Seconds since the epoch; getRemainingSeconds combines it with timeLimit.
	 */
	int startTimeSeconds;
	TablerController connection;
	/**
	 * Keyed by user id. Players who left are kept separately in quitPlayers so findPlayer can
	 * still resolve them.
	 */
	Hashtable<String,TournamentPlayer> playersById;
	ArrayList<TournamentPlayer> quitPlayers;
	ArrayList<NextpeerTournamentPlayerResult> results;
   
	String serviceAddress;
	int port;
	Timer statusTimer;
	/**
	 * Zero means no match is targeted. connectToRoom resets it to zero, connectToMatch sets it,
	 * and requestMatchStatus and isMatchStatusPending act only when it is non-zero.
	 */
	int matchId = 0;
	Integer matchSecondsLeft;
	boolean statusPending;
	/**
	 * The single listener handed to the connect task; it is also called directly for sync-event
	 * timeouts and for onTournamentOver after a score is submitted.
	 */
	final TablerListener callbacks;
	
	private TournamentService() {
        isSignedIn = false;        
        isSignInInProgress = false;
        state = TournamentServiceState.NPTournamentServiceState_Disconnected;
        pendingRequest = null;
        currentItem = null;
        roomId = 1;
        randomSeed = 0;
        timeLimit = 0;
        startTimeSeconds = 0;
        connection = null;
        
        // New players hashtable
        playersById = new Hashtable<String,TournamentPlayer>();
        
        // New list of players who quit
        quitPlayers = new ArrayList<TournamentPlayer>();
        
        results = null;
        matchId = 0;
        matchSecondsLeft = null;
        statusPending = false;
        
        callbacks = new TournamentServiceListener(this);
    }
	
	/**
	 * Builds the instance only on the first call; later calls keep the existing one.
	 */
	public static void create() {
	    if (instance == null) {
	        instance = new TournamentService();
	    }
	}
	
	public static TournamentService getInstance() {
		return instance;
	}
	
	public final void addListener(TournamentListener listener) {
		listeners.add(listener);
	}
	
	public final void removeListener(TournamentListener listener) {
    	listeners.remove(listener);
    }
	
	public final Tournament getCurrentItem() {
		return currentItem;
	}
	
    /**
     * The reset only happens during Connecting: it cancels the outstanding web request and clears
     * the match data. The optional disconnect does nothing unless sign-in had already completed.
     */
    public final void abortConnecting(boolean shouldDisconnect) {
        
    	if (state == TournamentServiceState.NPTournamentServiceState_Connecting) {
    		
    		state = TournamentServiceState.NPTournamentServiceState_Disconnected;
    		if (pendingRequest != null) {	
    			WebServiceClient.getInstance().cancelRequest(pendingRequest);
    		}
    		pendingRequest = null;
    		isSignInInProgress = false;
    		matchId = 0;
    		matchSecondsLeft = null;
    		results = null;
    	}
    	
    	if (shouldDisconnect) {
    		disconnect(true);
    	}
    }
    
    /**
     * Each recording control is dropped silently unless the tournament has started over a running
     * connection.
     */
    public final void resumeRecording(final String playerId) {
    	 if (isConnectedToTournament() && state == TournamentServiceState.NPTournamentServiceState_StartedTournament) {
    		 connection.playEvent(playerId);
    	 }
    }
    
    public final void stopRecording(final String playerId) {
    	if (isConnectedToTournament() && state == TournamentServiceState.NPTournamentServiceState_StartedTournament) {
    		connection.stopEvent(playerId);
    	}
    }
    
    public final void pauseRecording(final String playerId) {
    	if (isConnectedToTournament() && state == TournamentServiceState.NPTournamentServiceState_StartedTournament) {
    		connection.pauseEvent(playerId);
    	}
    }
    
    public final void fastForwardRecording(final String playerId, final int seconds) {
    	if (isConnectedToTournament() && state == TournamentServiceState.NPTournamentServiceState_StartedTournament) {
    		connection.fastForwardEvent(playerId, seconds);
    	}
    }
    
    public final void modifyRecordingScore(final String playerId, final int scoreModifier) {
    	if (isConnectedToTournament() && state == TournamentServiceState.NPTournamentServiceState_StartedTournament) {
    		connection.sendEvent(playerId, scoreModifier);
    	}
    }
    
    public final void rewindRecording(final String playerId, final int seconds) {
    	if (isConnectedToTournament() && state == TournamentServiceState.NPTournamentServiceState_StartedTournament) {
    		connection.rewindEvent(playerId, seconds);
    	}
    }
    
    /**
     * With no connection, the event is reported straight away as a TIMEOUT, so callers always get
     * an outcome.
     */
    public final void registerSynchronizedEvent(final String eventName, final int timeout) {
    	
    	if (connection != null) {
    		connection.registerSyncEvent(eventName, timeout);
    	} else {
    		
    		// If there is no connection, we will report this as a timeout
    		if (callbacks != null) {
    			callbacks.onSyncEventFired(eventName, EventRegistry.FireOutcome.TIMEOUT);
    		}
    	}
    }
    
    public final void updateScore(int score) {
    	if (isConnectedToTournament()) {
    		connection.updateValue(score);
    	}
    }
    
	public final void sendBytes(byte[] data) {
    	if (isConnectedToTournament()) {  		
    		connection.pushDataToOtherPlayers(data);
    	}
    }
    
	public final void sendRawData(byte[] data) {
    	if (isConnectedToTournament()) {
    		connection.pushUnreliableData(data);
    	}
    }
	
	/**
	 * Returns null whenever the service is disconnected, even if results were stored earlier.
	 */
	public final ArrayList<NextpeerTournamentPlayerResult> getResults() {
		return state != TournamentServiceState.NPTournamentServiceState_Disconnected ? results : null;
	}
	
	static void disconnectFromServer(TournamentService service, boolean fromUserAction) {
		service.disconnect(fromUserAction);
	}

	/**
	 * The order matters: an existing session is disconnected first, then an unfinished sign-in is
	 * aborted without a second disconnect. Only after that is the state reset for the new room.
	 */
	public final void connectToRoom(Tournament item) {
        
        if (isSignedIn) {
        	disconnect(true);
        }
        if (isSignInInProgress) {
        	NpLog.info("SignIn to room is already in progress, cancel previous connection attempt and try again");
        	abortConnecting(false);
        }
        isSignInInProgress = true;
        playersById.clear();
        quitPlayers.clear();
        currentItem = item;
        matchId = 0;
        matchSecondsLeft = null;
        statusPending = false;
        state = TournamentServiceState.NPTournamentServiceState_Connecting;
       
        results = null;

        // The callback gets this service so it can report back through parseSignInResponse and
        // onSignInSucceeded or onSignInFailed.
        WebServiceClient.getInstance().signOnToRoom(roomId, currentItem, new TournamentSignInCallback(this));
    }
	
	public final void connectToMatch(Tournament item, int matchId) {
		
		NpLog.debug("Connecting to match with id=" + matchId);
		
        if (isSignedIn) {
        	disconnect(true);
        }
        if (isSignInInProgress) {
        	NpLog.info("SignIn to match is already in progress, cancel previous connection attempt and try again");
        	abortConnecting(false);
        }
        isSignInInProgress = true;
        playersById.clear();
        quitPlayers.clear();
        currentItem = item;
        this.matchId = matchId;
        matchSecondsLeft = null;
        statusPending = false;
        state = TournamentServiceState.NPTournamentServiceState_Connecting;
       
        results = null;
      
        WebServiceClient.getInstance().signOnToMatch(this.matchId, new MatchSignInCallback(this));
    }
	
	/**
	 * Works only for game-controlled items, or when no item is set. Returns false and sends
	 * nothing otherwise, including when not connected.
	 */
	public final boolean submitScore (int score) {
		
		// Whether we managed to take the action
		boolean wasSent = false;
		
		if (isConnectedToTournament() && (currentItem == null || currentItem.getTypeId() == Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue())) {
			
			connection.reportUserDied(score);
			callbacks.onTournamentOver();
			
			wasSent = true;
		}
		return wasSent;
	}
	
	/**
	 * Clears the pending flag before asking the server, so the flag turns true again only once
	 * markStatusPending runs.
	 */
	public final void requestMatchStatus() {
		
		statusPending = false;
		
		if (matchId != 0 && connection != null) {
			connection.playNow();
		}
	}
	
	/**
	 * For example, with timeLimit 300 and startTimeSeconds 1000, a now of 1120 gives elapsed 120
	 * and 180 remaining. A now of 1400 gives -100, which is clamped to 0. Game-controlled items
	 * always return 0.
	 */
	public final int getRemainingSeconds() {
		
		int remaining = 0;
		
		if (isConnectedToTournament() && currentItem != null && currentItem.getTypeId() != Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue()) {
			
			int now = (int)(System.currentTimeMillis () / 1000);
			int elapsed = now - startTimeSeconds;
			int left = timeLimit - elapsed;
			remaining = left >= 0 ? left : 0;
		}
		
		return remaining;
	}
	
	public final int getPlayerCount() {
		return state != TournamentServiceState.NPTournamentServiceState_Disconnected ? playersById.size() : 0;
	}
	
	public final Integer getMatchSecondsLeft() {
		return matchSecondsLeft;
	}
	
	public final boolean isConnecting() {
		return state == TournamentServiceState.NPTournamentServiceState_Connecting ? true : false;
	}
	
	public final boolean isStarted() {
		return state == TournamentServiceState.NPTournamentServiceState_StartedTournament ? true : false;
	}
    
	public final boolean isMatchStatusPending() {
		return matchId != 0 && statusPending;
	}
	
	public final void finish() {
		if (isConnectedToTournament()) {
			connection.requestPlayAgain();
		}
	}
	
	public final Collection<TournamentPlayer> getPlayers() {
		return state != TournamentServiceState.NPTournamentServiceState_Disconnected ? playersById.values() : null;
	}
	
	public final boolean isActive () {
	    return state == TournamentServiceState.NPTournamentServiceState_Connecting
	            || state == TournamentServiceState.NPTournamentServiceState_WaitingForRoom
	            || state == TournamentServiceState.NPTournamentServiceState_EnteredRoom
	            || state == TournamentServiceState.NPTournamentServiceState_StartedTournament;
	}
	
	/**
	 * Does nothing unless sign-in completed. fromUserAction is passed to shutdown as its
	 * skip-timer flag.
	 */
	private void disconnect(boolean fromUserAction) {
	    
		if (isSignedIn) {
		    boolean skipTimer = fromUserAction;
		    NpLog.debug("Disconnecting from tabler..." + (skipTimer ? "and connection" : "without connection"));
		    state = TournamentServiceState.NPTournamentServiceState_Disconnected;
            isSignedIn = false;
    		pendingRequest = null;
    		isSignInInProgress = false;
    		
    		results = null;
    		
    		// Clear all of the players
    		playersById.clear();
    		quitPlayers.clear();
    		
            if (connection != null) {
                connection.shutdown(skipTimer);
                connection = null;
            }
		}
	}

	/**
	 * Expects an object with a "result" member that holds "address" and "port". A missing member
	 * throws, and the exception is caught and logged. The fields are assigned even when validation
	 * fails, but true is returned only for a non-empty address with a positive port.
	 */
	final boolean parseSignInResponse(String jsonResponse) {
		
		boolean wasParsed = false;
		
		try {
			
			com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
			com.google.gson.JsonElement element = parser.parse (jsonResponse);
			
			if (element.isJsonObject()) {
				
					// Retrieve the result object
					com.google.gson.JsonObject result = element.getAsJsonObject().getAsJsonObject("result");
					
					// Retrieve the service address and port
					serviceAddress = result.get ("address").getAsString();
					port = result.get ("port").getAsInt();
					
					NpLog.debug("TournamentSignIn parsed serviceAddress = " + serviceAddress + " | port = " + port);
					
					if (serviceAddress != null && serviceAddress.length() > 0 && port > 0) {
						wasParsed = true;
					}
				
			} else {
				NpLog.error("tryToParseTournamentSignInResponse failed to parse");
			}
			
		} catch (Exception e) {
			NpLog.error("tryToParseTournamentSignInResponse failed to parse with error " + e);
		}
		
		return wasParsed;
	}
	
	final TournamentPlayer getPlayerById(String userId) {
		return playersById.get(userId);
	}

	/**
	 * Entries with an empty user id are skipped. TextUtils.equals also tolerates a null userId
	 * argument.
	 */
	final TournamentPlayer findQuitPlayer(String userId) {
	    for (TournamentPlayer player : quitPlayers) {
	        String playerUserId = player.getUserId();
	        if (!TextUtils.isEmpty(playerUserId)) {
	            if (TextUtils.equals(userId, playerUserId)) {
	                return player;
	            }
	        }
	    }

	    return null;
	}

	// Looks the player up by id first, then falls back to the players who quit
	final TournamentPlayer findPlayer(String userId) {
		TournamentPlayer player = getPlayerById(userId);
		return player == null ? findQuitPlayer(userId) : player;
	}

	// Restarts the timer that requests the tournament status every second
	final void startStatusTimer() {
		if (statusTimer != null) {
			statusTimer.cancel();
			statusTimer = null;
		}
		statusTimer = new Timer("tournament-status-request-timer");
		statusTimer.scheduleAtFixedRate(new StatusPollTask(this), 1000L, 1000L);
	}

	final void markStatusPending() {
		statusPending = true;
	}

	/**
	 * The connection values are wrapped in RequestArgument as they are at this moment and handed
	 * to ConnectRoomTask. Its result is handled by TaskResultCallback on the callback executor.
	 */
	final void onSignInSucceeded() {
		isSignedIn = true;
		pendingRequest = null;
		isSignInInProgress = false;
		statusPending = false;
		
		DeviceInfo clientInfo = DeviceInfo.getInstance();
		AccountManager userSession = AccountManager.getInstance();
		
		// Capture the connection parameters for the connect task
		RequestArgument addressCapture = new RequestArgument<>(serviceAddress);
		RequestArgument portCapture = new RequestArgument<>(Integer.valueOf(port));
		RequestArgument clientCapture = new RequestArgument<>(clientInfo.getProductKey());
		RequestArgument userIdCapture = new RequestArgument<>(userSession.getUserId());
		RequestArgument tokenCapture = new RequestArgument<>(userSession.getSessionToken());
		RequestArgument listenerCapture = new RequestArgument<>(callbacks);
		
		TaskExecutor.execute(new ConnectRoomTask(this, addressCapture, portCapture, clientCapture, userIdCapture, tokenCapture, listenerCapture))
				.continueWith(new TaskResultCallback(this), TaskExecutor.callbackExecutor);
	}

	final void onSignInFailed() {
		NpLog.error("didSignInFailed");
		state = TournamentServiceState.NPTournamentServiceState_Disconnected;
		isSignedIn = false;
		pendingRequest = null;
		isSignInInProgress = false;
		matchId = 0;
		matchSecondsLeft = null;
		statusPending = false;
		
		// Notify the listeners from the last to the first
		int count = listeners.size();
		while (count > 0) {
			count--;
			listeners.get(count).onTournamentFailedToSignIn();
		}
	}
	
	// Helper function to check if an active connection is established with a tournament
    private boolean isConnectedToTournament() {
    	// All four conditions must hold: signed in, a connection object exists, it is running, and
    	// the state is StartedTournament.
    	return isSignedIn && connection != null && connection.isRunning() && isStarted(); 
    }

}
