package com.pelverix.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelverix.android.EventRegistry.EventState;
import com.pelverix.android.EventRegistry.FireOutcome;
import com.pelverix.android.MessageRecordingControl.PlaybackAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns one server session: the TCP connection, the UDP connection, the send thread and the
 * heartbeat timer. Incoming messages reach the listener through dispatchHandler. Outgoing reliable
 * messages go through sendHandler, one at a time.
 */
final class TablerController {
	// Holds messages received from the messaging layer and passes them to the
	// relevant listeners
	static final class DispatchHandler extends Handler {
		// Weak reference to the controller, so the handler does not keep it
		// alive
		private final WeakReference<TablerController> controllerRef;

		/**
		 * Bound to the main Looper, so listener callbacks run on the main thread.
		 */
		DispatchHandler(final TablerController controller) {
			super(Looper.getMainLooper());
			controllerRef = new WeakReference<TablerController>(controller);
		}

		@Override
		public final void handleMessage(final Message msg) {
			final TablerController controller = controllerRef.get();

			// Messages that arrive after shutdown, or after the controller has been collected, are
			// dropped without any callback.
			if (msg == null || null == controller || !controller.isRunning()) {
				return;
			}

			// A payload of an unexpected type throws ClassCastException or NumberFormatException.
			// This catch logs it and drops only that message, so the handler keeps running.
			try {
				if (msg.arg1 == DispatchType.TablerMessage.getCode()) {
					// This is a message from the server
					final TablerMessage innerMsg = (TablerMessage) msg.obj;
					final com.pelverix.android.MessageType type = innerMsg
							.getType();

					if (type == com.pelverix.android.MessageType.Event) {
						final MessageEvent eventMessage = (MessageEvent) innerMsg;
						final int eventType = eventMessage.getEventType();
						final Map<String, Object> extraData = eventMessage
								.getExtraData();

						// The server echoes heartbeats back, so these need no handling.
						if (eventType == TablerEvent.kNPTablerEventHeartbeat
								.getCode()) {
							// Nothing to do here
						} else if (eventType == TablerEvent.kNPTablerEventSyncronizedEventFired
								.getCode()) {
							/*
							 * When we receive a "sync event fired" event
							 */
							if (null != extraData) {
								final String name = ByteBufferUtils.getString(
										extraData, "name");
								final Number reasonNumber = ByteBufferUtils
										.getNumber(extraData, "reason");

								if (!TextUtils.isEmpty(name)
										&& reasonNumber != null) {
									// The reason must arrive as an Integer. Any other Number type
									// throws, and the catch at the bottom logs it.
									final EventRegistry.FireOutcome reason = FireOutcome
											.fromIndex((Integer) reasonNumber);

									// Order matters here: the listener is notified first, then the
									// ack is queued, then the local registry entry is
									// acknowledged.
									if (reason != null) {
										// Notify the user
										if (EventState.NOT_REGISTERED_FIRED != controller
												.getSyncEvents().fire(name)) {
											// Fire events for non-registered
											// events are ignored
											controller.listener
													.onSyncEventFired(name,
															reason);

											// Okay we have fired - let the
											// server know
											final MessageEvent fireEvent = new MessageEvent();
											// The ack sends back the same name and the enum
											// ordinal of the parsed reason.
											fireEvent
													.setEventType(TablerEvent.kNPTablerEventSyncronizedEventFireAck
															.getCode());
											final HashMap<String, Object> ackData = new HashMap<String, Object>();
											ackData.put("name", name);
											ackData.put("reason",
													reason.ordinal());
											fireEvent.setExtraData(ackData);

											controller.enqueueMessage(
													fireEvent, 0, false);

											// Remove this event now
											controller.getSyncEvents()
													.acknowledge(name);
										}
									} else {
										NpLog.error("Unknown fire event reason "
												+ reasonNumber);
									}
								} else {
									NpLog.error("Fire event msg invalid extradata "
											+ extraData);
								}
							} else {
								NpLog.error("Fire event msg doesn't include extradata");
							}
						} else if (eventType == TablerEvent.kNPTablerEventUdpAddressUpdate
								.getCode()) {
							/*
							 * When we are informed of someone near us
							 */
							if (null != extraData) {
								// Extract all the required params
								final String userId = ByteBufferUtils
										.getString(extraData, "userId");

								// An update without a userId is ignored without logging.
								if (null != userId) {
									final String publicHost = ByteBufferUtils
											.getString(extraData, "publicHost");
									final String internalHost = ByteBufferUtils
											.getString(extraData,
													"internalHost");
									final Number internalPort = ByteBufferUtils
											.getNumber(extraData,
													"internalPort");
									final Number publicPort = ByteBufferUtils
											.getNumber(extraData, "publicPort");

									// Create the container
									final PlayerIpContainer endpoints = PlayerIpContainer
											.create(publicHost, publicPort,
													internalHost, internalPort);

									// No endpoint change is made when the container cannot be
									// built from the given hosts and ports.
									if (null != endpoints) {
										NpLog.debug("got udp addr update for "
												+ userId + " new address "
												+ endpoints);
										// Set the endpoints for this user
										controller.udpConnection.setPlayer(
												userId, endpoints);
									}
								}
							}
						} else if (eventType == TablerEvent.kNPTablerEventStartTournament
								.getCode()) {
							// A missing "time" or "seed" defaults to 0 before the listener is
							// called.
							int tournamentTimeout = 0;

							if (extraData.containsKey("time")) {
								tournamentTimeout = (Integer) extraData
										.get("time");
							}

							int seed = 0;

							if (extraData.containsKey("seed")) {
								seed = (Integer) extraData.get("seed");
							}

							controller.listener.onStartTournament(
									tournamentTimeout, seed);
						} else if (eventType == TablerEvent.kNPTablerEventPreTournamentTimerStarted
								.getCode()) {
							// This event is fired once the server is about to
							// start a tournament
							int startScreenTime = 0;

							if (extraData.containsKey("time")) {
								startScreenTime = (Integer) extraData
										.get("time");
							}

							controller.listener
									.onPreTournamentTimer(startScreenTime);
						} else if (eventType == TablerEvent.kNPTablerEventTournamentStatusResponse
								.getCode()) {
							controller.listener.onTournamentStatus(extraData);
						} else if (eventType == TablerEvent.kNPTablerEventTournamentPulse
								.getCode()) {
							controller.listener.onTournamentPulse(extraData);
						} else if (eventType == TablerEvent.kNPTablerEventShowPlayNow
								.getCode()) {
							controller.listener.onShowPlayNow();
						} else if (eventType == TablerEvent.kNPTablerEventNotice
								.getCode()) {
							// Notices are ignored
						} else if (eventType == TablerEvent.kNPTablerEventBumpedToAnotherRoom
								.getCode()) {
							// Read only, there is no listener callback for
							// this event
							int limit = 0;

							if (extraData.containsKey("limit")) {
								limit = (Integer) extraData.get("limit");
							}
						} else if (eventType == TablerEvent.kNPTablerEventFinalScore
								.getCode()) {
							// Read only, there is no listener callback for
							// this event
							Object userId = null;
							int finalScore = 0;

							if (extraData.containsKey("userId")) {
								userId = extraData.get("userId");
							}

							if (extraData.containsKey("finalScore")) {
								finalScore = (Integer) extraData
										.get("finalScore");
							}
						} else if (eventType == TablerEvent.kNPTablerEventFinalRanks
								.getCode()) {
							int currency = 0;

							if (extraData.containsKey("currency")) {
								currency = (Integer) extraData.get("currency");
							}

							int xp = 0;

							if (extraData.containsKey("xp")) {
								// XP may arrive either as a string or as an
								// integer
								final Object xpObject = extraData.get("xp");

								// A non-numeric string throws NumberFormatException here, and the
								// whole FinalRanks message is dropped without a callback.
								if (xpObject instanceof String) {
									xp = Integer.valueOf((String) xpObject);
								} else if (xpObject instanceof Integer) {
									xp = (Integer) xpObject;
								}
							}

							
							int potSize = 0;
							if (extraData.containsKey("potSize")) {
								potSize = (Integer)extraData.get("potSize");
							}
							
							
							final Map<String, Object> tournamentData;
							if (extraData.containsKey("matchData")) {
								tournamentData = (Map<String, Object>)extraData.get("matchData");
							} else {
								tournamentData = null;
							}
							
							
							final ArrayList<String> users = new ArrayList<String>();
							final Map<String, Integer> scores = new HashMap<String, Integer>();
							
							if (extraData.containsKey("scores")) {
								// Each entry needs both "id" and "score"; entries missing either
								// are skipped entirely.
								final List<Map<String, Object>> scoresList = (List<Map<String, Object>>)extraData.get("scores");
								
								for (final Map<String, Object> scoreData : scoresList) {
									if (scoreData.containsKey("id")) {
										final String userId = (String)scoreData.get("id");
										Integer userScore = 0;

										if (scoreData.containsKey("score")) {
											userScore = (Integer)scoreData.get("score");
											
											// users keeps arrival order. A duplicate id appears
											// twice in users but only once in scores, where the
											// last score wins.
											users.add(userId);
											scores.put(userId, userScore);
										}
									}
								}
							}
							
							
							// tournamentData is null when the server sent no "matchData".
							controller.listener.onFinalRanks(users, scores, tournamentData);
						} else if (eventType == TablerEvent.kNPTablerEventUserEarnedAchievement
								.getCode()) {
						} else if (eventType == TablerEvent.kNPTablerEventShowPopup
								.getCode()) {
							// Read only, there is no listener callback for
							// this event
							Object text = null;
							Object title = null;
							int popupType = -1;

							if (extraData.containsKey("text")) {
								text = extraData.get("text");
							}

							if (extraData.containsKey("title")) {
								title = extraData.get("title");
							}

							if (extraData.containsKey("type")) {
								popupType = (Integer) extraData.get("type");
							}
						} else if (eventType == TablerEvent.kNPTablerEventChatEvent
								.getCode()) {
							// Read only, there is no listener callback for
							// this event
							int chatEvent = -1;
							Object data = null;

							if (extraData.containsKey("event")) {
								chatEvent = (Integer) extraData.get("event");
							}

							if (extraData.containsKey("data")) {
								data = extraData.get("data");
							}
						} else if (eventType == TablerEvent.kNPTablerEventPlayerStatusChanged
								.getCode()) {
							// Read only, there is no listener callback for
							// this event
							Object userId = null;
							int status = -1;

							if (extraData.containsKey("userId")) {
								userId = extraData.get("userId");
							}

							if (extraData.containsKey("status")) {
								status = (Integer) extraData.get("status");
							}
						} else if (eventType == TablerEvent.kNPTablerEventCurrencyDelta
								.getCode()) {
							// Read only, there is no listener callback for
							// this event
							int sign = 0;
							int delta = 0;

							if (extraData.containsKey("sign")) {
								sign = (Integer) extraData.get("sign");
							}

							if (extraData.containsKey("delta")) {
								delta = (Integer) extraData.get("delta");
							}
						}
					} else if (type == com.pelverix.android.MessageType.TournamentCustomMessage) {
						final MessageTournamentCustom customMessage = (MessageTournamentCustom) innerMsg;
						controller.listener
								.onTournamentCustomMessage(customMessage
										.getMessageContent());
					} else if (type == com.pelverix.android.MessageType.RoomUpdate) {
						final MessageRoomUpdate roomUpdate = (MessageRoomUpdate) innerMsg;

						if (null != roomUpdate) {
							final int status = roomUpdate.getStatus();
							// Any status other than "joined" counts as leaving, and that player's
							// UDP endpoint is dropped.
							if (status == RoomUpdateStatus.kNPTablerRoomUpdateStatusUserJoinedRoom
									.getCode()) {
								controller.listener
										.onRoomUserJoined(roomUpdate.getPlayer());
							} else {
								controller.listener
										.onRoomUserLeft(roomUpdate.getPlayer());
								controller.udpConnection
										.removePlayer(roomUpdate.getPlayerId());
							}
						}
					} else if (type == com.pelverix.android.MessageType.RoomDetails) {
						final MessageRoomDetails roomDetails = (MessageRoomDetails) innerMsg;

						if (null != roomDetails) {
							final int roomId = roomDetails.getRoomId();
							final int tournamentTimeLimit = roomDetails
									.getTournamentTimeLimit();
							final int roomLimit = roomDetails.getRoomLimit();
							final String roomName = roomDetails.getRoomName();
							// The room name, not getRoomId(), is stored in roomName.
							// TablerUdpListener discards UDP packets whose room name does not
							// match it.
							final List<TournamentPlayer> players = roomDetails
									.getExistingPlayers();
							roomDetails.getExtraData();

							// Trigger the event
							controller.listener.onRoomDetails(players);

							// Now store the name of the room for later using
							controller.roomName = roomDetails.getRoomName();

							// Send hole punches if needed
							for (final TournamentPlayer player : roomDetails
									.getExistingPlayers()) {
								// Players without endpoints get none registered. Hole punches are
								// sent only after every known endpoint has been set.
								if (null != player.getEndpoints()) {
									controller.udpConnection.setPlayer(
											player.getUserId(),
											player.getEndpoints());
								}
							}

							controller.udpConnection.sendHolePunches();
						}
					} else if (type == com.pelverix.android.MessageType.TournamentOverWithRanks) {
						// First, if needed, send the final score
						if (!controller.tournamentOver) {
							// The final score is sent once per round, because tournamentOver is
							// reset only by startRound and startTournament. lastValue also holds
							// scores that were throttled and never sent.
							controller.sendThrottled(controller.lastValue,
									true);
							controller.tournamentOver = true;
						}

						controller.listener.onTournamentOver();
					}
				} else if (msg.arg1 == DispatchType.Disconnect.getCode()) {
					controller.listener.onDisconnected();
				} else if (msg.arg1 == DispatchType.Connected.getCode()) {
					controller.listener.onConnected();
				} else if (msg.arg1 == DispatchType.ErrorMessage.getCode()) {
					// Anything other than a String in obj gives the listener a null error message.
					final String errorMessage = (msg.obj != null && msg.obj instanceof String) ? ((String) msg.obj)
							: null;
					controller.listener.onErrorMessage(errorMessage);
				}
			} catch (Exception ex) {
				NpLog.error("Failed to handle tabler dispatch message with error: "
						+ ex);
			}
		}
	}

	/**
	 * Runs on sendThread, so each connection.send happens off the caller's thread and in queue
	 * order. Returning true keeps Handler.handleMessage from also running.
	 */
	private final class SendCallback implements Handler.Callback {
		@Override
		public final boolean handleMessage(final Message msg) {
			final TablerMessage innerMsg = (TablerMessage) msg.obj;
			connection.send(innerMsg);
			return true;
		}
	}

	/**
	 * These codes travel in Message.arg1; Message.what is left free.
	 */
	public static enum DispatchType {
		TablerMessage(1), 
		Connected(2), 
		Disconnect(3), 
		ErrorMessage(4);

		private final int code;

		private DispatchType(final int code) {
			this.code = code;
		}

		public final int getCode() {
			return code;
		}
	}

	// Name of the current room
	String roomName;

	/**
	 * These are written in the constructor and read from the send, dispatch and caller threads.
	 */
	private volatile TablerConnection connection = null;
	private volatile UdpConnection udpConnection = null;
	/**
	 * lastValue is the latest score passed in, whether or not it was sent. stopped starts true, so
	 * nothing is queued or dispatched before start().
	 */
	private int lastValue = 0;
	private boolean tournamentOver = false;
	private boolean hasSentValue = false;
	private boolean stopped = true;

	// Set on start, cleared once the connect callback has been handled
	boolean connecting = false;

	/**
	 * Throttling state for scores held back by minSendIntervalMs. It is reset by startRound and
	 * startTournament.
	 */
	private long lastSendTime = 0;
	private int pendingMax = 0;
	private int pendingValue = 0;

	/**
	 * These are defaults, replaced by the profile limits in the constructor. The rate limits count
	 * packets per second, and 0 disables the limit.
	 */
	private long minSendIntervalMs = 1;
	private int packetRateLimit = 20;
	private int maxPacketBytes = 1024;
	private int unreliableRateLimit = 0;

	/**
	 * Sliding windows of recent send times, used by checkRateLimit.
	 */
	private List<Long> sendTimestamps = new ArrayList<Long>();
	private List<Long> unreliableSendTimestamps = new ArrayList<Long>();

	// The thread used for enqueuing calls
	private HandlerThread sendThread;
	private Handler sendHandler;
	private SendCallback sendCallback = new SendCallback();

	// Registry of the synchronized events
	private EventRegistry syncEvents = null;

	// The timer used to send heartbeats every 8 sec
	Timer heartbeatTimer;
	/**
	 * This task is scheduled by the connection listener on the first connect after start.
	 */
	TimerTask heartbeatTask = new HeartbeatTask(this);

	DispatchHandler dispatchHandler = null;

	TablerListener listener;

	private TablerConnectionListener connectionListener = new DispatchingConnectionListener(this);

	private UdpListener udpListener = new TablerUdpListener(this);

	/**
	 * A non-final score equal to lastValue is skipped once a score has been sent. A score arriving
	 * within minSendIntervalMs is held as pending, and the largest is tracked. Example with a 100
	 * ms interval: 10 at t=0 is sent; 50 at t=20 and 30 at t=40 are held, with max 50 and latest
	 * 30; then 20 at t=150 sends 50, 30, 20 in that order. A final score skips both checks and
	 * does not move lastSendTime.
	 */
	private void sendThrottled(final int value, final Boolean isFinal) {
		if (!isFinal) {
			if (hasSentValue && lastValue == value) {
				// Don't update same value
				return;
			}

			final long now = System.currentTimeMillis();
			final long elapsedTime = now - lastSendTime;

			if (elapsedTime < minSendIntervalMs) {
				// Try later. Update pending maximum
				if (value > pendingMax) {
					pendingMax = value;
				}

				lastValue = value;
				pendingValue = value;
				return;
			}

			lastSendTime = now;
		}

		// Send pending values if needed
		if (pendingMax > 0) {
			// Pending scores are flushed only when the held maximum exceeds the new score;
			// otherwise they stay held.
			if (pendingMax > value) {
				// Send maximum value we got so far with [isFinal==false]
				sendValue(pendingMax, false);

				if (pendingMax != pendingValue) {
					// Make sure to send the latest value too
					sendValue(pendingValue, false);
				}

				// Reset the pending values
				pendingMax = pendingValue = 0;
			}
		}

		// Send regular or final value
		sendValue(value, isFinal);
		lastValue = value;
		hasSentValue = true;
	}

	/**
	 * Enqueues a message on the send queue.
	 * 
	 * @param message
	 *            The message to enqueue
	 * @param what
	 *            The code of the queued message
	 * @param atFront
	 *            Set to true to put the message at the front of the queue
	 */
	void enqueueMessage(final TablerMessage message, final int what,
			final boolean atFront) {
		// Messages are dropped without notice while the controller is stopped. `what` lets
		// shutdown find a specific message with hasMessages.
		if (isRunning()) {
			final Message msg = new Message();
			msg.obj = message;
			msg.what = what;

			if (atFront) {
				sendHandler.sendMessageAtFrontOfQueue(msg);
			} else {
				sendHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Allows at most rateLimit sends in any 1000 ms window. With a limit of 20, a 21st send within
	 * 1 s of the oldest recorded one is refused and not recorded. Otherwise the oldest entry is
	 * dropped and the new time is appended, so the list never grows past rateLimit.
	 */
	private static boolean checkRateLimit(final int rateLimit,
			final List<Long> list) {
		if (rateLimit == 0) {
			// Just allow all the packets
			return true;
		}

		final long now = System.currentTimeMillis();
		if (list.size() == rateLimit) {
			// Check the first packet and see if it was sent within the last
			// second
			final long timeDiff = now - list.get(0);
			if (timeDiff < 1000L) {
				return false;
			}

			// Remove the first in the list
			list.remove(0);
		}

		list.add(now);
		return true;
	}

	/**
	 * The final flag is sent as byte 1 or 0.
	 */
	private void sendValue(final int value, final Boolean isFinal) {
		final MessageUpdateScore msg = new MessageUpdateScore();
		msg.setScore(value);
		msg.setFinal(isFinal ? (byte) 1 : (byte) 0);

		enqueueMessage(msg, 0, false);
	}

	/**
	 * The registry is created lazily on first use, from either a caller thread or the dispatch
	 * thread.
	 */
	private EventRegistry getSyncEvents() {
		if (null == syncEvents) {
			syncEvents = new EventRegistry();
		}

		return syncEvents;
	}

	/**
	 * Creates a new instance of the {@link TablerController} class.
	 * 
	 * @param host
	 *            The host to connect to
	 * @param port
	 *            The port to connect to
	 * @param productKey
	 *            The product key of the game, used to sign messages
	 * @param userId
	 *            The id of the user, used to sign messages and as the UDP sender
	 * @param sessionToken
	 *            The session token we're using to join the server
	 * @param listener
	 *            The listener to be called when messages are received
	 */
	public TablerController(final String host, final Integer port,
			final String productKey, final String userId,
			final String sessionToken, final TablerListener listener) {
		this.listener = listener;
		connection = new TablerConnection(host, port, productKey, userId,
				sessionToken, connectionListener);
		// The UDP socket is opened asynchronously, so UDP sends can come before it is open.
		udpConnection = new UdpConnection(host, port, userId, udpListener);

		// Open this socket
		TaskExecutor.execute(new SocketOpenTask(udpConnection));

		// Grab the limits from the profile manager
		final ProfileManager profileManager = ProfileManager.getInstance();
		UserProfile userProfile = null;

		if (null != profileManager) {
			userProfile = profileManager.getProfile();

			if (null != userProfile) {
				// The profile limits replace the field defaults; without a profile the defaults
				// stay.
				minSendIntervalMs = userProfile.limits.minSendIntervalMs;
				packetRateLimit = userProfile.limits.packetRateLimit;
				maxPacketBytes = userProfile.limits.maxPacketBytes;
				unreliableRateLimit = userProfile.limits.unreliableRateLimit;
			}
		}

		// Create the thread and start it
		sendThread = new HandlerThread("MessageSendingHandlerThread");
		sendThread.start();

		// Outgoing messages are handled by SendCallback on this thread's Looper.
		sendHandler = new Handler(sendThread.getLooper(), sendCallback);

		heartbeatTimer = new Timer("tabler-heartbeat-timer");
	}

	/**
	 * Starts the receiving operation.
	 */
	public final synchronized void start() {
		// Only runs once
		if (stopped) {
			// start runs only while stopped, so repeated calls do nothing. Setting connecting lets
			// exactly one connect callback be dispatched and start the heartbeats.
			stopped = false;

			// Turn the connecting flag on so the connect callback is handled
			connecting = true;

			// The handler must exist before the reader thread can report the connect
			ensureDispatchHandler();

			// Start receiving data from the server
			connection.startReceiving();
		}
	}

	/**
	 * Reports that current user has died during the tournament game
	 * 
	 * @param score
	 *            User's final score for the round
	 */
	public final void reportUserDied(final int score) {
		final HashMap<String, Object> extraData = new HashMap<String, Object>();
		extraData.put("finalScore", score);

		final MessageEvent msgEvent = new MessageEvent();
		msgEvent.setEventType(TablerEvent.kNPTablerEventUserDied.getCode());
		msgEvent.setExtraData(extraData);

		enqueueMessage(msgEvent, 0, false);
	}

	/**
	 * Requests to start a new round.
	 * 
	 * @param roomType
	 *            Type of the room to join
	 * @param roomLimit
	 *            Limit of the tournament
	 * @param tournamentId
	 *            Public id of the tournament
	 */
	public final void startRound(final int roomType, final int roomLimit,
			final String tournamentId) {
		final MessageRoomJoin msgRoomJoin = new MessageRoomJoin();
		msgRoomJoin.setRoomType(roomType);
		msgRoomJoin.setRoomLimit(roomLimit);
		msgRoomJoin.setTournament(tournamentId);

		enqueueMessage(msgRoomJoin, 0, false);

		// Prepare to send the first value
		tournamentOver = false;
		// Resetting these makes the next updateValue send right away, and lets a new final score
		// go out when the round ends. Only the reliable packet window is cleared; the unreliable
		// one is kept.
		hasSentValue = false;
		lastSendTime = 0;
		pendingMax = pendingValue = 0;

		sendTimestamps.clear();
	}

	/**
	 * Stop recording and pause the game while in 'record' mode
	 * 
	 * @param playerId
	 *            The player whose recording this controls
	 */
	public final void pauseEvent(final String playerId) {
		final MessageRecordingControl event = new MessageRecordingControl(
				playerId, PlaybackAction.Pause, 0);
		enqueueMessage(event, 0, false);
	}

	/**
	 * Registers an event for sync. When this event is fired, the specified
	 * listener is invoked.
	 * 
	 * @param eventName
	 *            Name of the event (maximum is 100 chars)
	 * @param timeout
	 *            Timeout of this event, must be positive and at most 600000
	 */
	public final void registerSyncEvent(final String eventName,
			final int timeout) {
		// The name must be 1 to 100 characters, and the timeout 1 to 600000 inclusive.
		if (TextUtils.isEmpty(eventName) || eventName.length() > 100) {
			throw new IllegalArgumentException("Illegal event name "
					+ eventName);
		} else if (timeout <= 0 || timeout > 600000) {
			throw new IllegalArgumentException("Illegal timeout " + timeout
					+ " must positive and lower then 600000");
		}

		// Register it now
		if (!getSyncEvents().isRegistered(eventName)) {
			// Start waiting for this event to fire
			final EventState result = getSyncEvents().register(eventName);

			// Only a new registration is sent to the server. An event that already fired calls the
			// listener right away, on the caller's thread rather than the dispatch thread.
			if (result == EventState.REGISTERED) {
				final MessageEvent msgEvent = new MessageEvent();
				msgEvent.setEventType(TablerEvent.kNPTablerEventRegisterSyncronizedEvent
						.getCode());
				final HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("name", eventName);
				extraData.put("timeout", timeout);
				msgEvent.setExtraData(extraData);

				enqueueMessage(msgEvent, 0, false);
			} else if (result == EventState.FIRED) {
				listener.onSyncEventFired(eventName,
						FireOutcome.ALREADY_FIRED);
			}
			// else: other states need no action
		}
	}

	/**
	 * Resumes normal game play while in 'record' mode
	 * 
	 * @param playerId
	 *            The player whose recording this controls
	 */
	public final void playEvent(final String playerId) {
		final MessageRecordingControl event = new MessageRecordingControl(
				playerId, PlaybackAction.Play, 0);
		enqueueMessage(event, 0, false);
	}

	/**
	 * Sends the Connect message that introduces this client to the server
	 * 
	 * @param userId
	 *            The id of the user
	 * @param deviceId
	 *            The device id, sent as the package
	 * @param sdkVersion
	 *            The version of this library
	 * @param clientCapabilities
	 *            The capabilities of this client
	 */
	public final void sendConnect(final String userId,
			final String deviceId, final String sdkVersion,
			final int clientCapabilities) {
		// The device id goes in packageName, with clientType and flags fixed at 1.
		final MessageConnect msg = new MessageConnect();
		msg.setPackageName(deviceId);
		msg.setClientType(1);
		msg.setFlags(1);
		msg.setClientCapabilities(clientCapabilities);
		msg.setPlayerId(userId);
		msg.setSdkVersion(sdkVersion);

		enqueueMessage(msg, 0, false);
	}

	/**
	 * Stops the controller.
	 * 
	 * @param sendDisconnect
	 *            Set to true to notify the server before disconnecting
	 */
	public final synchronized void shutdown(final boolean sendDisconnect) {
		// Teardown order: the disconnect notice is queued first, then the send thread stops, then
		// heartbeats, then receiving, then UDP. stopped is set last, so dispatch keeps working
		// until the end.
		if (!stopped) {
			// Turn off heartbeats
			connecting = false;

			if (sendDisconnect) {
				// Notify the server that we are about to disconnect
				final MessageEvent msg = new MessageEvent();
				msg.setEventType(TablerEvent.kNPTablerEventAboutToDisconnect
						.getCode());

				final int code = TablerEvent.kNPTablerEventAboutToDisconnect
						.getCode();
				// The notice goes to the front of the queue under its own code as `what`. The wait
				// below ends once the send thread has taken it off the queue. quit() then discards
				// every message still queued.
				enqueueMessage(msg, code, true);

				// Wait for it to go out
				while (sendHandler.hasMessages(code)) {
					// Busy loop until we have shipped this to the server
				}
			}

			// Quit the sending thread
			sendThread.quit();

			// Stop sending heartbeats
			heartbeatTimer.cancel();

			// Stop receiving data from the server
			connection.stopReceiving();

			// Close the UDP socket
			udpConnection.close();

			// Everything's closed now
			stopped = true;
		} else {
			// Never started (or already shut down): release what the constructor opened
			sendThread.quit();
			heartbeatTimer.cancel();
			udpConnection.close();
		}
	}

	/**
	 * Reliable destination-delivery of custom data to other players who are in
	 * the tournament.
	 * 
	 * @param data
	 *            The data to be received by the other players
	 */
	public final void pushDataToOtherPlayers(final byte[] data) {
		// Null or empty data is ignored without logging.
		if (null == data || data.length == 0) {
			return;
		}

		// Data larger than the profile's maxPacketBytes is dropped, not split.
		if (data.length > maxPacketBytes) {
			// The buffer is too large
			NpLog.debug("NP[TablerController] Discarding packet due to oversize: "
					+ data.length + " bytes");
			Log.d("Nextpeer",
					"pushDataToOtherPlayers will discard data packet! Size is too big "
							+ data.length + " limit is " + maxPacketBytes);
			return;
		}

		// Check if we can send this packet now
		if (!checkRateLimit(packetRateLimit, sendTimestamps)) {
			// Discard, sending packets too fast
			NpLog.debug("NP[TablerController] Discarding packet due to flow overflow!");
			Log.d("Nextpeer",
					"pushDataToOtherPlayers will discard data packet! Packets sent too fast, limit is ["
							+ packetRateLimit + "/sec]");
			return;
		}

		final MessageTournamentCustom msg = new MessageTournamentCustom();
		msg.setCustomBuffer(data);

		enqueueMessage(msg, 0, false);
	}

	/**
	 * Requests the tournament status from the server.
	 */
	public final void requestTournamentStatus() {
		final MessageEvent msgEvent = new MessageEvent();
		msgEvent.setEventType(TablerEvent.kNPTablerEventTournamentStatusRequest
				.getCode());
		enqueueMessage(msgEvent, 0, false);
	}

	/**
	 * Requests to start a tournament
	 * 
	 * @param matchId
	 *            Id of the match to join
	 */
	public final void startTournament(final int matchId) {
		// The same per-round reset as startRound follows.
		final MessageMatchJoin msg = new MessageMatchJoin();
		msg.setMatchId(matchId);

		enqueueMessage(msg, 0, false);

		// Clear these values
		tournamentOver = false;
		hasSentValue = false;
		lastSendTime = 0;
		pendingMax = pendingValue = 0;

		sendTimestamps.clear();
	}

	/**
	 * Sends an event to the server.
	 * 
	 * @param playerId
	 *            The player whose recording this controls
	 * @param scoreModifier
	 *            The score modifier to apply
	 */
	public final void sendEvent(final String playerId, final int scoreModifier) {
		final MessageRecordingControl event = new MessageRecordingControl(
				playerId, scoreModifier);
		enqueueMessage(event, 0, false);
	}

	/**
	 * Unreliable destination-delivery of custom data to other players who are
	 * in the tournament.
	 * <p/>
	 * This method enables delivery of data with absolutely no guarantee
	 * delivery, order or priority.
	 * 
	 * @param data
	 *            The data to be received by the other players
	 */
	public final void pushUnreliableData(final byte[] data) {
		if (null == data || data.length == 0) {
			return;
		}

		// There is no size check on this path, and it bypasses both the send queue and the
		// isRunning check. roomName is null until room details arrive.
		if (!checkRateLimit(unreliableRateLimit, unreliableSendTimestamps)) {
			// Discard, sending packets too fast
			NpLog.debug("NP[TablerController] Discarding packet due to flow overflow!");
			Log.d("Nextpeer",
					"pushUnreliableTournamentDataToOtherPlayers will discard data packet! Packets sent too fast, limit is ["
							+ unreliableRateLimit + "/sec]");
			return;
		}

		udpConnection.sendBuffer(data, roomName);
	}

	/**
	 * Sends the current player's game score
	 * 
	 * @param score
	 *            Current player's score
	 */
	public final void updateValue(final int score) {
		// All score updates pass through sendThrottled, so dedupe and the send interval apply.
		sendThrottled(score, false);
	}

	/**
	 * Stop recording/playing of current game activity from now
	 * 
	 * @param playerId
	 *            The player whose recording this controls
	 */
	public final void stopEvent(final String playerId) {
		final MessageRecordingControl event = new MessageRecordingControl(
				playerId, PlaybackAction.Stop, 0);
		enqueueMessage(event, 0, false);
	}

	/**
	 * Rewinds to a known game state during 'playback' mode
	 * 
	 * @param playerId
	 *            The player whose recording this controls
	 * @param startTime
	 *            How much to rewind in order to show this event
	 */
	public final void rewindEvent(final String playerId, final int startTime) {
		final MessageRecordingControl event = new MessageRecordingControl(
				playerId, PlaybackAction.Rewind, startTime);
		enqueueMessage(event, 0, false);
	}

	/**
	 * Returns whether the controller is running.
	 */
	public final boolean isRunning() {
		return !stopped;
	}

	/**
	 * Sends a 'play now' event to the server.
	 */
	public final void playNow() {
		final MessageEvent msgEvent = new MessageEvent();
		msgEvent.setEventType(TablerEvent.kNPTablerEventPlayNow.getCode());
		enqueueMessage(msgEvent, 0, false);
	}

	/**
	 * Fast forwards to a known game state during 'playback' mode
	 * 
	 * @param playerId
	 *            The player whose recording this controls
	 * @param forwardTime
	 *            Fast forward to this time
	 */
	public final void fastForwardEvent(final String playerId,
			final int forwardTime) {
		final MessageRecordingControl event = new MessageRecordingControl(
				playerId, PlaybackAction.FastForward, forwardTime);
		enqueueMessage(event, 0, false);
	}

	/**
	 * Tells the server that the user requested to play again.
	 */
	public final void requestPlayAgain() {
		final MessageEvent msgEvent = new MessageEvent();
		msgEvent.setEventType(TablerEvent.kNPTablerEventPlayAgainRequested
				.getCode());
		enqueueMessage(msgEvent, 0, false);
	}

	/**
	 * Until it is called, every connection callback and incoming message is dropped; start calls
	 * it before the reader thread runs.
	 */
	public final void ensureDispatchHandler() {
		if (null == dispatchHandler) {
			dispatchHandler = new DispatchHandler(this);
		}
	}
}
