package com.pelverix.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelverix.android.facebook.LoginActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the Nextpeer SDK.
 */
public final class Nextpeer {
	/**
	 * Set only by initialize, and only while null. Every public static entry point returns early
	 * (or returns null, false or 0) while it is null.
	 */
	static Nextpeer instance = null;

	private static final String TAG = "Nextpeer";

	private final String gameKey;

	private Context context = null;
	private final NextpeerListener listener;

	private NextpeerSettings settings = null;

	// A flag for indicating we are inside a tournament
	boolean tournamentRunning = false;
	/**
	 * Set just before onTournamentEnd is delivered and cleared just before onTournamentStart.
	 * reportForfeitForCurrentTournament refuses to forfeit while it is set.
	 */
	boolean tournamentEnded = false;

	private boolean started = false;

	/**
	 * Written by setPendingBundle and cleared by launch() and consumePendingBundle. onStart only
	 * opens the push-message screen while it is non-null.
	 */
	Bundle pendingBundle = null;
	private Handler handler = null;

	private Nextpeer(Context context, final String gameKey, NextpeerListener listener, NextpeerSettings settings) {
		//
		// Use the application context unless running in a test context
		//
		if (!context.getClass().getName().equals("android.test.RenamingDelegatingContext") && SdkConstants.apiLevel >= 8) {
			// A singleton outlives activities, so it keeps the application context rather than the
			// caller's. A RenamingDelegatingContext is kept as passed, so its renamed resources
			// and files stay in effect.
			context = context.getApplicationContext();
		}
		this.context = context;

		this.settings = settings == null ? new NextpeerSettings() : settings;

		this.gameKey = gameKey;
		this.listener = listener;
		
		DeviceInfo.initialize(this.context, this.gameKey);

		NpLog.init(this.context);

		Log.v(TAG, "Using Nextpeer version 1.5.0");
	}

	/**
	 * Returns the SDK instance, or null if Nextpeer was not initialized.
	 */
	protected static Nextpeer getInstance() {
		return instance;
	}
	
	/**
	 * Check if the {@link NextpeerPushService} service is declared in
	 * the Androidmanifest.xml file
	 * 
	 */
	private static boolean isPushServiceDeclared(Context context) {
		final Intent serviceIntent = new Intent();
		serviceIntent.setClass(context, NextpeerPushService.class);
		return context.getPackageManager().resolveService(serviceIntent, 0) != null;
	}

	/**
	 * An empty or null id throws even before initialization is checked. A true result means
	 * TournamentService.getInstance() was non-null, which the recording-control callers rely on.
	 */
	private static final boolean validateUserId(final String userId) {
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId cannot be empty or null");
		}

		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return false;
		}
		
		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return false;
		}
		
		return true;

	}

	/**
	 * Check if the {@link LoginActivity} is declared in the
	 * Androidmanifest.xml file
	 * 
	 * @return true if {@link LoginActivity} is declared in the
	 *         Androidmanifest.xml file, false otherwise.
	 */
	private static boolean isLoginActivityDeclared(Context context) {
		final Intent serviceIntent = new Intent();
		serviceIntent.setClass(context, LoginActivity.class);
		return context.getPackageManager().resolveActivity(serviceIntent, 0) != null;
	}

	/**
	 * Change the avatar image of the current player.
	 * 
	 * @param imageUrl
	 *            - A URL pointing the avatar image.
	 */
	public static final void changeCurrentPlayerAvatarUrl(final String imageUrl) {
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		// A null imageUrl throws NullPointerException here. A URL that is blank after trimming is
		// ignored without a warning.
		final String changedImageUrl = imageUrl.trim();

		final ProfileManager session = ProfileManager.getInstance();
		if (session == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}

		if (!TextUtils.isEmpty(changedImageUrl)) {
			// The stored preference is updated even when no profile is loaded. The profile, if
			// present, gets the same trimmed value.
			session.preferences.setAvatarUrl(changedImageUrl);
			
			final UserProfile userSession = session.getProfile();
			if (userSession != null) {
				userSession.setAvatarUrl(changedImageUrl);
			}
		}
	}

	/**
	 * Changes the current user's name.
	 * 
	 * @param name
	 *            - A string representing the player's name.
	 */
	public static final void changeCurrentPlayerName(final String name) {
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		// A null name throws NullPointerException here. A name that is blank after trimming is
		// ignored without a warning.
		final String changedName = name.trim();

		final ProfileManager session = ProfileManager.getInstance();
		if (session == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}

		if (!TextUtils.isEmpty(changedName)) {
			session.preferences.setName(changedName);
			
			final UserProfile userSession = session.getProfile();
			if (userSession != null) {
				userSession.setName(changedName);
			}
		}
	}

	/**
	 * Enable or disable the in-game ranking indicator.
	 * 
	 * @param enable
	 *            A boolean value indicating whether the in-game indicator should be enabled or not.
	 */
	public static final void enableRankingDisplay(boolean enable) {
		//
		// Nextpeer should be initialized to configure this
		//
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}
		final InGameNotifier inGameNotifier = InGameNotifier.getInstance();
		if (inGameNotifier == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}
		inGameNotifier.setVisible(enable);
	}

	/**
	 * Retrieve the currently logged in player's details.
	 * 
	 * @return Returns a NextpeerTournamentPlayer that represents the current player details,
	 *         or null if they are not available.
	 */
	public static final NextpeerTournamentPlayer getCurrentPlayerDetails() {
		//
		// Nextpeer should be initialized in order to retrieve current player details
		//
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return null;
		}
		NextpeerTournamentPlayer returnObject = null;
		final ProfileManager session = ProfileManager.getInstance();
		if (session == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");			
		} else {
			final UserProfile userSession = session.getProfile();
			if (userSession == null) {
				Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			} else {
				returnObject = new NextpeerTournamentPlayer(
						userSession.player.userId,
						userSession.player.getName(),
						userSession.player.getImageUrl(),
						false
						);
			}
		}
		return returnObject;
	}

	/**
	 * Returns the currently used NextpeerSettings.
	 */
	public static final NextpeerSettings getNextpeerSettings() {
		if (!isNextpeerInitialized()) {			
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return null;
		}
		return instance.settings;
	}

	/**
	 * Returns the Nextpeer SDK version.
	 */
	public static final String getNextpeerVersion() {
		return "1.5.0";
	}

	/**
	 * Initializes Nextpeer. Only the first call has an effect.
	 * 
	 * @param context
	 *            The application context.
	 * @param gameKey
	 *            The key of your game.
	 * @param listener
	 *            The NextpeerListener interface.
	 */
	public static final void initialize(Context context, final String gameKey, NextpeerListener listener) {
		initialize(context, gameKey, listener, null);
	}

	/**
	 * Initializes Nextpeer. Only the first call has an effect.
	 * 
	 * @param context
	 *            The application context.
	 * @param gameKey
	 *            The key of your game.
	 * @param listener
	 *            The NextpeerListener interface.
	 * @param settings
	 *            Instance of Nextpeer Settings
	 */
	public static final void initialize(Context context,
					    final String gameKey,
					    NextpeerListener listener, 
					    NextpeerSettings settings) {
		// A second call is ignored before its arguments are checked. A null context or listener
		// then only logs a warning, and the first key, listener and settings stay.
		if (instance != null) {
			Log.w(TAG, "Warning: Nextpeer already initialized");
			return;
		}

		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		if (TextUtils.isEmpty(gameKey)) {
			throw new IllegalArgumentException("gameKey cannot be null or empty");
		}
	
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		
		// A missing INTERNET permission is only logged. Initialization still completes.
		if (context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "Nextpeer requires internet connection. Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission");
		}

		instance = new Nextpeer(context, gameKey, listener, settings);
	}

	/**
	 * Checks if the player is currently participating in a tournament
	 * 
	 * @return Returns true if the player is already in a tournament.
	 *         False otherwise
	 */
	public static final boolean isCurrentlyInTournament() {
		//
		// Nextpeer should be initialized in order to retrieve current player details
		//
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return false;
		}
		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return false;
		}
		return roomManager.isStarted();
	}

	/**
	 * Returns true if Nextpeer initialized successfully.
	 */
	public static final boolean isNextpeerInitialized() {
		return instance != null;
	}

	/**
	 * Returns true if running on Android 2.2 (API level 8) or later.
	 */
	public static final boolean isNextpeerSupported() {
		// Checks the running platform directly. This is separate from SdkConstants.apiLevel, which
		// the constructor uses.
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * Launches the Nextpeer Dashboard.
	 */
	public static final void launch() {
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		AnalyticsManager.dispatch("NPA_NEXTPEER_LAUNCHED_DASHBOARD");

		// Same one-time initialization as onStart. Reaching it here means onStart was not called
		// first, hence the warning.
		if (!instance.started) {
			synchronized(instance) {
				if (!instance.started) {
					instance.started = true;
					instance.initializeSubsystems();
					Log.w(TAG, "Warning: You should place a call to Nextpeer.onStart in your Activity.onStart method");
				}
			}
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager != null && roomManager.isActive()) {
			// A room that is still connecting is aborted before the dashboard opens.
			roomManager.abortConnecting(true);
		}

		//
		// Drop any pending bundle
		//
		instance.pendingBundle = null;

		// Starting the main Nextpeer Activity
		NextpeerActivity.launch(instance.context);
	}

	private void startPushServiceIfNeeded() {
		if (isPushAvailable()) {
			NextpeerPushService.startService(context);
		}
	}	//	startPushServiceIfNeeded

	/**
	 * Initializes the SDK sub systems. Called once, on the first start or launch.
	 */
	private void initializeSubsystems() {		
		if (FacebookSupport.isInstalled()) {
			if (isPushServiceDeclared(context)) {
				if (!isLoginActivityDeclared(context)) {
					Log.e(TAG,"Facebook's LoginActivity is not declared as an activity in AndroidManifest.xml");
				}
			} else {
				Log.e(TAG,"NextpeerPushService is not declared as an service in AndroidManifest.xml");
			}
		} else {
			NpLog.warning("Could not find Facebook application on device. Nextpeer supports FB SSO only");
		}

		AnalyticsManager.initialize(this.context.getPackageName());

		//
		// Startup the request manager
		// 
		WebServiceClient.initialize(this.context);

		// Startup the account manager
		AccountManager.init();

		ProfileManager.init();

		// Create the Room Manager.
		TournamentService.create();

		FriendsService.init();

		// Startup push services if available
		final AccountManager accountManager = AccountManager.getInstance();
		// Push starts here only for a Facebook account. A later switch to Facebook starts it
		// through onAccountTypeChanged.
		if (accountManager != null && accountManager.getAccountType() == AccountManager.AccountType.UserAccountTypeFacebook) {
			startPushServiceIfNeeded();
		}

		// Create the in-game notifications popup.
		InGameNotifier.initialize(this.context);

		InitSettingsLoader.init();

		// Register to room events
		TournamentService.getInstance().addListener(tournamentCallback);

		boolean isFirstLaunch = SdkConstants.isFirstLaunch();
		if (!isFirstLaunch) {
			AnalyticsManager.shutdown();
		}

		AnalyticsManager.dispatch("NPA_NEXTPEER_INIT");
		// On a first launch both the INIT and FIRST_TIME_INIT events are dispatched, in that
		// order.
		if (isFirstLaunch) {
			AnalyticsManager.dispatch("NPA_NEXTPEER_FIRST_TIME_INIT");
		}
		
		ScreenshotManager.initialize(context);
	}	//	initializeSubsystems

	/**
	 * Called when a game activity is started.
	 */
	public static final void onStart() {
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		// Both onStart and launch take this check-lock-check path, so initializeSubsystems runs
		// once, from whichever of them comes first.
		if (!instance.started) {
			synchronized(instance) {
				if (!instance.started) {
					instance.started = true;
					instance.initializeSubsystems();
				}
			}
		}


		// If a pending bundle exists we should handle it
		// The action is posted on the main looper 500 ms later, and the bundle is checked again
		// when it runs. A launch() or consumePendingBundle in between clears it, and then nothing
		// is opened.
		if (instance.pendingBundle != null) {
			if (instance.handler == null) {
				// Created once on first need and reused by later onStart calls.
				instance.handler = new Handler(Looper.getMainLooper());
			}
			Runnable action = new Runnable() {
				public void run() {
					if (instance.pendingBundle != null) {										
						TournamentService roomManager = TournamentService.getInstance();
						if (roomManager.isActive()) {
							roomManager.abortConnecting(true);
						}
						NextpeerActivity.launchPushMessage(instance.getContext());
					}
				}
			};
			instance.handler.postDelayed(action, 500);
		}	//	if
	}	//	onStart

	/**
	 * Send a set of data to the other players in the tournament.
	 * @param data
	 * The data you wish to send encapsulated in a byte array.
	 */
	public static final void pushDataToOtherPlayers(final byte[] data) {
		// Empty or null data throws even when Nextpeer is not initialized. Argument checks come
		// before state checks.
		if (data == null || data.length == 0) {
			Log.e(TAG,"ERROR: [Nextpeer " + "pushDataToOtherPlayers" + "] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}
		roomManager.sendBytes(data);
	}	//	pushDataToOtherPlayers

	/**
	 * Registers to a synchronized event of the current tournament.
	 * <p>
	 * @param eventName
	 * Opaque string that indicates the event name
	 * @param timeoutInMilliseconds
	 * How long should the event sync wait at most in order to get
	 * a valid sync from all players
	 */
	public static final void registerToSynchronizedEvent(final String eventName, final int timeoutInMilliseconds) {
		if (TextUtils.isEmpty(eventName)) {
		        throw new IllegalArgumentException("Illegal event name. eventName cannot be null or empty");
			}

		// The timeout must be at least 1 ms.
		if (timeoutInMilliseconds <= 0) {
			throw new IllegalArgumentException("timeoutInMilliseconds cannot be zero or negative");
		}

		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}

		// Registration outside a started tournament is dropped with only a warning, and the caller
		// gets no error.
		if (!roomManager.isStarted()) {
			Log.w(TAG, "Warning: Cannot register the sync event, the tournament has not started yet");
			return;
		}
		roomManager.registerSynchronizedEvent(eventName, timeoutInMilliseconds);
	}	//	registerToSynchronizedEvent

	/**
	 * Notifies the SDK that a game controlled tournament is over.
	 * 
	 * @param score
	 * The player's score at the end of the game controlled
	 * tournament
	 */
	public static final void reportControlledTournamentOverWithScore(final int score) {
		// A score of 0 is accepted. Only negative scores throw, and they throw before
		// initialization is checked.
		if (score < 0) {
			Log.e(TAG,"ERROR: [Nextpeer " + "reportControlledTournamentOverWithScore" + "] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}

		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}

		// Cleared before submitting, so a later disconnect or error event no longer opens the
		// disconnect screen.
		instance.tournamentRunning = false;
		roomManager.submitScore(score);
	}	//	reportControlledTournamentOverWithScore

	/**
	 * Reports that the player forfeited from his current tournament.
	 */
	public static final void reportForfeitForCurrentTournament() {
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}

		// Once the end has been reported, a forfeit does nothing until the next tournament start
		// clears the flag.
		if (instance.tournamentEnded) {
			NpLog.info("Tournament reported already on end, cannot forfeit ended tournament");
			return;
		}

		final InGameNotifier inGameNotifier = InGameNotifier.getInstance();
		if (roomManager != null) {
			inGameNotifier.dismiss();
		}

		if (roomManager.isActive()) {
			// Cleared before aborting, so the disconnect or error events that follow do not open
			// the disconnect screen.
			instance.tournamentRunning = false;
			roomManager.abortConnecting(true);
		}
	}	//	reportForfeitForCurrentTournament

	/**
	 * Updates the SDK with the player's score during the game.
	 * 
	 * @param score
	 * The player's score at the current state of the game.
	 */
	public static final void reportScoreForCurrentTournament(final int score) {
		// A score of 0 is accepted. Negative scores throw before initialization is checked.
		if (score < 0) {
			Log.e(TAG,"ERROR: [Nextpeer " + "reportScoreForCurrentTournament" + "] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}

		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}

		roomManager.updateScore(score);
	}	//	reportScoreForCurrentTournament

	/**
	 * Fast forwards the recording of the given player.
	 * 
	 * @param playerId
	 * The player to which you want to send this command.
	 * @param seconds
	 * The time to fast forward the recording by. Cannot be negative.
	 */
	public static final void requestRecordingControlFastForwardRecording(final String playerId,
                                                                         final int seconds) {
		// Zero seconds is accepted. Only negative values are rejected.
		if (seconds < 0) {
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}

		if (validateUserId(playerId)) {
			TournamentService.getInstance().fastForwardRecording(playerId, seconds);
		}
	}	//	requestRecordingControlFastForwardRecording

	/**
	 * Pauses the recording of the given player.
	 * 
	 * @param playerId
	 * The player to which you want to send this command.
	 * 
	 */
	public static final void requestRecordingControlPauseRecording(final String playerId) {
		if (validateUserId(playerId)) {
			TournamentService.getInstance().pauseRecording(playerId);
		}
	}	//	requestRecordingControlPauseRecording

	/**
	 * Resumes a paused recording of the given player.
	 * 
	 * @param playerId
	 * The player to which you want to send this command.
	 * 
	 */
    	public static final void requestRecordingControlResumeRecording(final String playerId) {
		if (validateUserId(playerId)) {
			TournamentService.getInstance().resumeRecording(playerId);
		}
	}	//	requestRecordingControlResumeRecording

	/**
	 * Rewinds the recording of the given player.
	 * 
	 * @param playerId
	 * The player to which you want to send this command.
	 * 
	 * @param seconds
	 * The time to rewind the recording by. Cannot be negative.
	 */
	public static final void requestRecordingControlRewindRecording(final String playerId,
                                                                    final int seconds) {
		// Zero seconds is accepted. Only negative values are rejected.
		if (seconds < 0) {
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}

		if (validateUserId(playerId)) {
			TournamentService.getInstance().rewindRecording(playerId, seconds);
		}
	}	//	requestRecordingControlRewindRecording

	/**
	 * Modifies the score of the recording of the given player.
	 * 
	 * @param playerId
	 * The player to which you want to send this command.
	 * 
	 * @param scoreModifier
	 * The modifier score to update the recording with.
	 */
	public static final void requestRecordingControlScoreModifier(final String playerId,
                                                                  final int scoreModifier) {
		if (validateUserId(playerId)) {
			TournamentService.getInstance().modifyRecordingScore(playerId, scoreModifier);
		}
	}	//	requestRecordingControlScoreModifier

	/**
	 * Stops the recording of the given player.
	 *
	 * @param playerId
	 * The player to which you want to send this command.
	 */
        public static final void requestRecordingControlStopRecording(final String playerId) {
		if (validateUserId(playerId)) {
			TournamentService.getInstance().stopRecording(playerId);
		}
	}	//	requestRecordingControlStopRecording

	/**
	 * Sets the Nextpeer settings
	 */
	public static final void setNextpeerSettings(NextpeerSettings settings) {
		if (settings == null) {
			throw new IllegalArgumentException("settings cannot be null");
		}
		//
		// Nextpeer should be initialized to configure these settings
		//
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}
		instance.settings = settings;
	}

	/**
	 * Returns the time left for the current tournament.
	 * 
	 * @return The remaining tournament time, or 0 if it is not available.
	 */
	public static final int timeLeftForTournament() {
		//
		// Nextpeer should be initialized in order to tournament time left
		//
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return 0;
		}
		final TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return 0;
		}
		// Returns 0 both when the time is unavailable and when none is left. Callers cannot tell
		// these cases apart.
		return roomManager.getRemainingSeconds();
	}	//	timeLeftForTournament

	/**
	 * Same as pushDataToOtherPlayers, but the data is sent unreliably.
	 * 
	 * @param data
	 * The data you wish to send encapsulated in a byte array.
	 */
	public static final void unreliablePushDataToOtherPlayers(final byte[] data) {
		// Empty or null data throws even when Nextpeer is not initialized. Argument checks come
		// before state checks.
		if (data == null || data.length == 0) {
			Log.e(TAG,"ERROR: [Nextpeer " + "unreliablePushDataToOtherPlayers" + "] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}
		if (!isNextpeerInitialized()) {
			Log.w(TAG, "Warning: Nextpeer is not initialized");
			return;
		}

		TournamentService roomManager = TournamentService.getInstance();
		if (roomManager == null) {
			Log.w(TAG, "Warning: Nextpeer.onStart was not called");
			return;
		}
		roomManager.sendRawData(data);
	}	//	unreliablePushDataToOtherPlayers

	protected final void setPendingBundle(Bundle bundle) {
		this.pendingBundle = bundle;
	}

	protected final void onAccountTypeChanged(AccountManager.AccountType accountType) {
		if (accountType == AccountManager.AccountType.UserAccountTypeFacebook) {
			startPushServiceIfNeeded();
		}
	}

	protected final Context getContext() {
		return this.context;
	}

	protected final NextpeerListener getListener() {
		return this.listener;
	}

	protected final void notifyNextpeerAppear() {
		listener.onNextpeerAppear();
	}

	protected final void notifyNextpeerDisappear() {
		listener.onNextpeerDisappear();
	}

	protected final void notifyReturnToGame() {
		//
		// Make sure to dispatch the event before shutting down
		//
		AnalyticsManager.dispatch("NPA_NEXTPEER_SESSION_ENDED");

		final TournamentService roomManager = TournamentService.getInstance();
		if (roomManager != null) {
			roomManager.abortConnecting(true);
		}
		
		//
		// Shutdown analytics
		//
		AnalyticsManager.shutdown();
		
		listener.onNextpeerReturnToGame();
	}	//	notifyReturnToGame

	protected final NextpeerSettings getSettings() {
		return settings;
	}

	/**
	 * All three must hold: Facebook installed, NextpeerPushService declared and LoginActivity
	 * declared. If any is missing, the push service is never started.
	 */
	protected final boolean isPushAvailable() {
		return FacebookSupport.isInstalled() &&
		isPushServiceDeclared(this.context) && isLoginActivityDeclared(this.context);
	}

	/**
	 * Check if the {@link LoginActivity} is declared as an activity in the Android manifest file
	 *
	 * @return true if it is, false otherwise
	 */
	protected final boolean hasLoginActivity() {
		return isLoginActivityDeclared(this.context);
	}

	protected final void destroyLocalCredentials() {
		final AccountManager accountManager = AccountManager.getInstance();
		// Without an AccountManager nothing is cleared, and the push service is not stopped
		// either.
		if (accountManager == null) {
			NpLog.error("Could not destroy the local credentials - the credentails instanse is not available");
			return;
		}

		FacebookSupport.clearCredentials(context);
		FriendsService.getInstance().clear();
		accountManager.logout();
		final ProfileManager session = ProfileManager.getInstance();
		if (session != null) {
			final UserProfile userSession = session.getProfile();
			if (userSession != null) {
				userSession.invalidate();
			}
		}
		//
		// Stop the push service
		//
		NextpeerPushService.stopService(context);
	}	//	destroyLocalCredentials

	/**
	 * Returns the bundle at most once. A second call returns null until setPendingBundle stores a
	 * new one.
	 */
	protected final Bundle consumePendingBundle() {
		Bundle bundle = this.pendingBundle;
		this.pendingBundle = null;
		return bundle;
	}	

	/**
	 * Listener for room and tournament events
	 */
	private final TournamentListener tournamentCallback = new TournamentListener() {
		//	onDisconnectFromServer
		@Override
		public void onDisconnectFromServer() {
			// Only a running tournament opens the disconnect screen. Events after the score is
			// submitted or a forfeit are ignored.
			if (tournamentRunning) {
				NextpeerActivity.launchDisconnect(instance.getContext());
			}
		}	//	onDisconnectFromServer

		//	onEncounterError
		@Override
		public void onEncounterError(final String reason) {
			// Errors outside a running tournament are ignored. The reason text is not used.
			if (tournamentRunning) {
				NextpeerActivity.launchDisconnect(instance.getContext());
			}	//	if
		}	//	onEncounterError

		//	onReceiveSynchronizedEvent
		@Override
		public void onReceiveSynchronizedEvent(final String eventName, final NextpeerSynchronizedEventFire eventSync) {
			listener.onReceiveSynchronizedEvent(eventName, eventSync);
		}	//	onReceiveSynchronizedEvent

		//	onReceiveTournamentStatus
		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo statusInfo) {
			listener.onReceiveTournamentStatus(statusInfo);
		}	//	onReceiveTournamentStatus

		//	onReceiveTournamentUpdate
		@Override
		public void onReceiveTournamentUpdate(final NextpeerTournamentCustomMessage customMessage) {
			listener.onReceiveTournamentCustomMessage(customMessage);
		}	//	onReceiveTournamentUpdate
		
		//	onReceiveUnreliableTournamentUpdate
		@Override
		public void onReceiveUnreliableTournamentUpdate(final NextpeerTournamentCustomMessage customMessage) {
			listener.onReceiveUnreliableTournamentCustomMessage(customMessage);
		}	//	onReceiveUnreliableTournamentUpdate

		//	onReportedTournamentEnd
		@Override
		public void onReportedTournamentEnd() {
			// Cleared first, so it stays cleared even if one of the early returns below is taken.
			tournamentRunning = false;
			final TournamentService roomManager = TournamentService.getInstance();
			if (roomManager == null) {
				return;
			}
			final Tournament tournament = roomManager.getCurrentItem();
			if (tournament == null) {
				return;
			}
			final ProfileManager session = ProfileManager.getInstance();
			if (session == null) {
				return;
			}
			final UserProfile userSession = session.getProfile();
			if (userSession == null) {
				return;
			}
			final int playersCount = roomManager.getPlayerCount();
			// Non-null here, because the session and profile were checked above.
			final NextpeerTournamentPlayer currentPlayer = getCurrentPlayerDetails();
			final List<NextpeerTournamentPlayer> opponents = new ArrayList<NextpeerTournamentPlayer>();
			for (TournamentPlayer player : roomManager.getPlayers()) {
				// Opponents are all room players except the local one, matched by user id.
				if (!TextUtils.equals(player.getUserId(), currentPlayer.playerId)) {
					opponents.add(new NextpeerTournamentPlayer(
							player.getUserId(),
							player.name, player.imageUrl,
							player.isRecording));
				}	//	if
			}	//	for
			final NextpeerTournamentEndData eventData = new NextpeerTournamentEndData(tournament.getPublicId(),
					currentPlayer,
					opponents,
					playersCount);
			// Set before the listener runs, so a forfeit from inside onTournamentEnd is refused.
			tournamentEnded = true;
			listener.onTournamentEnd(eventData);
			NextpeerActivity.launchResults(instance.getContext());
			// The profile is reset only after the listener and the results screen have received
			// the end data.
			userSession.invalidate();
		}	//	onReportedTournamentEnd

		//	onTournamentStart
		@Override
		public void onTournamentStart(final int timeLimit, final int randomSeed) {
			// Set first, so the disconnect handling applies even if an early return below is
			// taken.
			tournamentRunning = true;
			final TournamentService roomManager = TournamentService.getInstance();
			if (roomManager == null) {
				return;
			}
			final Tournament tournament = roomManager.getCurrentItem();
			if (tournament == null) {
				return;
			}
			ProfileManager session = ProfileManager.getInstance();
			if (session == null) {
				return;
			}
			UserProfile userSession = session.getProfile();
			if (userSession == null) {
				return;
			}
			// The reset happens before the current player's details are read, so the start data
			// reflects the reset profile.
			userSession.invalidate();
			final NextpeerTournamentPlayer currentPlayer = getCurrentPlayerDetails();
			final List<NextpeerTournamentPlayer> opponents = new ArrayList<NextpeerTournamentPlayer>();
			for (TournamentPlayer player : roomManager.getPlayers()) {
				if (!TextUtils.equals(player.getUserId(), currentPlayer.playerId)) {
					opponents.add(new NextpeerTournamentPlayer(
							player.getUserId(),
							player.name,
							player.imageUrl,
							player.isRecording));
				}	//	if
			}	//	for

			final NextpeerTournamentStartData eventData = new NextpeerTournamentStartData(
					tournament.getPublicId(),
					tournament.getName(),
					timeLimit,
					randomSeed,
					tournament.getTypeId() == Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue(), //isGameControlled,
					currentPlayer,
					opponents,
					roomManager.getPlayerCount());
			// Cleared before the listener runs, so a forfeit from inside onTournamentStart is
			// accepted.
			tournamentEnded = false;
			listener.onTournamentStart(eventData);
		}	//	onTournamentStart		
	};	//	tournamentCallback
}
