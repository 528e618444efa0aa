/*
 * Drives tournaments end to end through the library against a local GameServer. Each test signs in
 * with a game key, joins a room through the service's connectToRoom, and lets a SecondPlayer on
 * the room's TCP port make the room ready. What the game and the loading screen hear is caught by
 * the two listener classes and polled with TestHost.await until a condition holds. The game
 * listener is static and shared by all tests, so signIn clears its recorded calls once the library
 * has started. The screen listener is new for each test; it is added in signIn and removed in
 * leave before TestHost.stopGame shuts down the server and the second player.
 */
package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.pelverix.stubs.GameServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tournament jobs, from TournamentService as the loading screen calls it and from Nextpeer as
 * the game calls it, against the stand-in servers with a second player.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentServiceTest {

	/** The game's listener: records what reaches it. */
	static final class GameListener extends NextpeerListener {
		/**
		 * A copy-on-write list lets last read by index while callbacks may append at the same
		 * time, with no lock around the scan.
		 */
		final List<Object> calls = new CopyOnWriteArrayList<Object>();
		/**
		 * Keeps only the newest fire for each event name; a second fire for the same name replaces
		 * the first.
		 */
		final Map<String, NextpeerSynchronizedEventFire> syncs = new HashMap<String, NextpeerSynchronizedEventFire>();
		/**
		 * Holds only the newest status; volatile so the polling test thread sees each new value.
		 */
		volatile NextpeerTournamentStatusInfo status;

		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData) {
			calls.add(startData);
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData) {
			calls.add(endData);
		}

		@Override
		public boolean onSupportsTournament(String tournamentId) {
			// Accepting every id lets both the random and the game-controlled tournaments start.
			return true;
		}

		@Override
		public void onReceiveSynchronizedEvent(String event, NextpeerSynchronizedEventFire eventFire) {
			syncs.put(event, eventFire);
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo tournamentStatusInfo) {
			status = tournamentStatusInfo;
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			calls.add(message);
		}

		@Override
		public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			calls.add(message);
		}

		/**
		 * Scans from newest to oldest and returns the most recent call of the given type, or null
		 * if there is none. For example, after a start and two custom messages,
		 * last(NextpeerTournamentCustomMessage.class) returns the second message.
		 */
		@SuppressWarnings("unchecked")
		<T> T last(Class<T> type) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (type.isInstance(calls.get(i))) {
					return (T) calls.get(i);
				}
			}
			return null;
		}
	}

	/** What a loading or results screen hears from the service. */
	static final class ScreenListener extends TournamentListener {
		volatile boolean failedToSignIn;
		volatile boolean disconnected;
		/**
		 * Starts at -1, so any reported value, including 0, differs from "not yet told".
		 */
		volatile int countdown = -1;
		volatile ArrayList<TournamentPlayerResult> finalRanks;

		@Override
		public void onTournamentFailedToSignIn() {
			failedToSignIn = true;
		}

		@Override
		public void onNotifiedAboutPreTournamentTimeLimit(int secondsLeft) {
			countdown = secondsLeft;
		}

		@Override
		public void onDisconnectFromServer() {
			disconnected = true;
		}

		@Override
		public void onReceiveResults(ArrayList<TournamentPlayerResult> currentRanks, boolean gameOver) {
			// Ranks sent while the game goes on are ignored, so a non-null finalRanks means the
			// game is over.
			if (gameOver) {
				finalRanks = currentRanks;
			}
		}
	}

	/**
	 * Static, yet replaced in each signIn, so it always refers to the current test's server.
	 */
	static GameServer server;
	static final GameListener game = new GameListener();
	final ScreenListener screen = new ScreenListener();
	SecondPlayer second;
	TournamentService service;

	@Before
	public void signIn() throws Exception {
		server = GameServer.start();
		server.web.addTournament("NPT_LAST", "Last One Standing", 3, 0);
		TestHost.startLibrary("game-key", game);
		// These are the defaults for every test: a 60 second tournament, which
		// randomTournamentStartsWithTheOtherPlayer checks, and no lobby countdown. Tests that need
		// a countdown or a shorter tournament change them before joining.
		server.room.tournamentSeconds = 60;
		server.room.lobbySeconds = 0;
		service = TournamentService.getInstance();
		service.addListener(screen);
		// Cleared after the library starts, so calls from earlier tests or from startup cannot
		// satisfy a later last lookup.
		game.calls.clear();
	}

	@After
	public void leave() throws Exception {
		service.removeListener(screen);
		TestHost.stopGame(server, second);
	}

	/**
	 * Returns the first tournament in the signed-in profile whose game-controlled type matches the
	 * flag. An AssertionError makes a missing tournament fail the test rather than pass a null on.
	 */
	static Tournament tournament(boolean gameControlled) {
		for (Tournament t : ProfileManager.getInstance().getProfile().getTournaments()) {
			if ((t.getTypeId() == Tournament.ItemType.NPTournamentItemTypeGameControlled.getValue()) == gameControlled) {
				return t;
			}
		}
		throw new AssertionError("no such tournament");
	}

	/** Joins a room as the loading screen does; the second player makes it ready. */
	NextpeerTournamentStartData play(boolean gameControlled) throws Exception {
		Tournament tournament = tournament(gameControlled);
		service.connectToRoom(tournament);
		// The second player joins only after the service counts this side in the room. The test
		// then waits first for the server's start event at the second player and then for the
		// start data at the game listener.
		await("the room", () -> service.getPlayerCount() == 1);
		second = new SecondPlayer(server.room.getTcpPort(), "second-player");
		second.joinRoom(tournament.getPublicId());
		second.await(MessageType.Event, TablerEvent.kNPTablerEventStartTournament.getCode());
		await("the start", () -> game.last(NextpeerTournamentStartData.class) != null);
		return game.last(NextpeerTournamentStartData.class);
	}

	/**
	 * Builds a map from alternating keys and values, so map("name", "all", "timeout", 10000) gives
	 * {name=all, timeout=10000}; the keys must be Strings.
	 */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void randomTournamentStartsWithTheOtherPlayer() throws Exception {
		NextpeerTournamentStartData start = play(false);

		assertEquals(tournament(false).getPublicId(), start.tournamentUuid);
		assertEquals(60, start.tournamentTimeSeconds);
		assertFalse(start.tournamentIsGameControlled);
		assertEquals(1, start.opponents.size());
		assertEquals("second-player", start.opponents.get(0).playerId);
		assertTrue(Nextpeer.isCurrentlyInTournament());
		int left = Nextpeer.timeLeftForTournament();
		// Accepts 58 to 60 so that up to two seconds may pass between the start and this call.
		assertTrue("time left " + left, left >= 58 && left <= 60);
	}

	@Test
	public void lobbyCountdownStartsTheTournamentAlone() {
		// With a one-second lobby, the screen hears a countdown of 1 and the tournament starts
		// without a second player, so there are no opponents.
		server.room.lobbySeconds = 1;
		service.connectToRoom(tournament(false));

		await("the countdown", () -> screen.countdown == 1);
		await("the start", () -> game.last(NextpeerTournamentStartData.class) != null);
		assertEquals(0, game.last(NextpeerTournamentStartData.class).opponents.size());
	}

	@Test
	public void scoresReachTheOtherPlayerAndComeBackInTheStatus() throws Exception {
		play(false);
		Nextpeer.reportScoreForCurrentTournament(42);
		second.score(50, false);

		// the client polls the status each second
		await("the status", () -> game.status != null && game.status.sortedResults.size() == 2
				&& game.status.sortedResults.get(1).score == 42);
		assertEquals("second-player", game.status.sortedResults.get(0).player.playerId);
		assertEquals(50, game.status.sortedResults.get(0).score);
		assertTrue(game.status.sortedResults.get(0).isStillPlaying);
	}

	@Test
	public void dataIsPushedBothWaysOverTcpAndUdp() throws Exception {
		play(false);
		Nextpeer.pushDataToOtherPlayers(new byte[] { 1, 2 });
		// Data pushed over TCP reaches the second player as a custom message; 0 is the event code
		// that this await expects for that message type.
		MessageTournamentCustom custom = second.await(MessageType.TournamentCustomMessage, 0);
		assertArrayEquals(new byte[] { 1, 2 }, custom.getCustomBuffer());

		second.pushData(new byte[] { 3 });
		await("the custom message", () -> game.last(NextpeerTournamentCustomMessage.class) != null);
		NextpeerTournamentCustomMessage message = game.last(NextpeerTournamentCustomMessage.class);
		assertEquals("second-player", message.playerId);
		assertArrayEquals(new byte[] { 3 }, message.customMessage);

		// UDP: the server learns each side's address from its datagrams
		game.calls.clear();
		// A datagram with no content from the second player gives the server its address.
		second.pushUnreliable(null);
		long end = System.currentTimeMillis() + 10000;
		Map<String, Object> datagram = null;
		// Resends every 200 ms for up to ten seconds, because early datagrams can be lost before
		// the server knows both addresses.
		while (datagram == null && System.currentTimeMillis() < end) {
			Nextpeer.unreliablePushDataToOtherPlayers(new byte[] { 4 });
			datagram = second.datagrams.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertArrayEquals(new byte[] { 4 }, (byte[]) datagram.get("content"));
		// and back, each datagram a new one until one arrives
		end = System.currentTimeMillis() + 10000;
		while (game.last(NextpeerTournamentCustomMessage.class) == null && System.currentTimeMillis() < end) {
			second.pushUnreliable(new byte[] { 5 });
			Thread.sleep(200);
		}
		assertArrayEquals(new byte[] { 5 }, game.last(NextpeerTournamentCustomMessage.class).customMessage);
	}

	@Test
	public void synchronizedEventsFireForAllReachedTimeoutAndAlreadyFired() throws Exception {
		play(false);
		Nextpeer.registerToSynchronizedEvent("all", 10000);
		// Both sides register "all", so it fires as ALL_REACHED.
		second.event(TablerEvent.kNPTablerEventRegisterSyncronizedEvent.getCode(), map("name", "all", "timeout", 10000));
		await("all reached", () -> game.syncs.get("all") == NextpeerSynchronizedEventFire.ALL_REACHED);

		// Only this side registers "late", so its 200 ms timeout runs out and it fires as TIMEOUT.
		Nextpeer.registerToSynchronizedEvent("late", 200);
		await("timeout", () -> game.syncs.get("late") == NextpeerSynchronizedEventFire.TIMEOUT);

		// The second player alone registers "early" with a 100 ms timeout. The loop then skips
		// fired events for other names until the one for "early" arrives.
		second.event(TablerEvent.kNPTablerEventRegisterSyncronizedEvent.getCode(), map("name", "early", "timeout", 100));
		while (!"early".equals(second.<MessageEvent>await(MessageType.Event, TablerEvent.kNPTablerEventSyncronizedEventFired.getCode()).getExtraData().get("name"))) {
			// the events fired before
		}
		// sent after the fired event on the same stream: once it is here, the fire is known
		second.pushData(new byte[] { 9 });
		await("the data after the fire", () -> game.last(NextpeerTournamentCustomMessage.class) != null);
		// Registering a name whose event has already fired reports ALREADY_FIRED.
		Nextpeer.registerToSynchronizedEvent("early", 1000);
		await("already fired", () -> game.syncs.get("early") == NextpeerSynchronizedEventFire.ALREADY_FIRED);
	}

	@Test
	public void forfeitLeavesTheRoom() throws Exception {
		play(false);
		Nextpeer.reportForfeitForCurrentTournament();

		// The forfeit shows up at the second player as a room update; this side's service is no
		// longer active.
		MessageRoomUpdate left = second.await(MessageType.RoomUpdate, 0);
		assertEquals(2, left.getStatus());
		assertFalse(service.isActive());
	}

	@Test
	public void gameControlledTournamentEndsWithTheGamesScore() throws Exception {
		NextpeerTournamentStartData start = play(true);
		assertTrue(start.tournamentIsGameControlled);

		Nextpeer.reportControlledTournamentOverWithScore(77);
		await("the end", () -> game.last(NextpeerTournamentEndData.class) != null);
		// The pulse lists this side's user with the reported score 77 and the dead flag set.
		MessageEvent pulse = second.await(MessageType.Event, TablerEvent.kNPTablerEventTournamentPulse.getCode());
		assertEquals(map("userId", game.last(NextpeerTournamentEndData.class).currentPlayer.playerId, "score", 77, "dead", 1),
				((List<?>) pulse.getExtraData().get("users")).get(0));

		// Once the second player also dies with 80, the game ends with final results for both
		// players and the service disconnects.
		second.event(TablerEvent.kNPTablerEventUserDied.getCode(), map("finalScore", 80));
		await("the final results", () -> screen.finalRanks != null);
		assertEquals(2, screen.finalRanks.size());
		await("the disconnect", () -> !service.isActive());
	}

	@Test
	public void serverEndsTheTournamentWithRanks() throws Exception {
		// A two-second tournament lets the server end it by time; the ranks then put 90 before the
		// second player's 30.
		server.room.tournamentSeconds = 2;
		play(false);
		Nextpeer.reportScoreForCurrentTournament(90);
		second.score(30, false);

		await("the end", () -> game.last(NextpeerTournamentEndData.class) != null);
		await("the ranks", () -> screen.finalRanks != null);
		assertEquals(90, screen.finalRanks.get(0).score);
		assertEquals("second-player", screen.finalRanks.get(1).player.getUserId());
		assertEquals(30, screen.finalRanks.get(1).score);
		await("the disconnect", () -> !service.isActive());
	}

	@Test
	public void recordingControlReachesTheServer() throws Exception {
		play(false);
		// Counting first lets the check ignore controls recorded before this test.
		int before = server.room.getRecordingControls().size();
		Nextpeer.requestRecordingControlPauseRecording("second-player");
		Nextpeer.requestRecordingControlResumeRecording("second-player");
		Nextpeer.requestRecordingControlRewindRecording("second-player", 3);
		Nextpeer.requestRecordingControlFastForwardRecording("second-player", 4);
		Nextpeer.requestRecordingControlStopRecording("second-player");
		Nextpeer.requestRecordingControlScoreModifier("second-player", 5);

		await("the controls", () -> server.room.getRecordingControls().size() == before + 6);
		// Each of the six calls adds one recorded string in call order; the last, the score
		// modifier, is recorded as "score 5".
		assertEquals(java.util.Arrays.asList("second-player play 3 0", "second-player play 1 0", "second-player play 4 3",
				"second-player play 5 4", "second-player play 2 0", "second-player score 5"),
				server.room.getRecordingControls().subList(before, before + 6));
		// The score modifier of 5 shows up as the top score in the next status.
		await("the modified score", () -> game.status != null && game.status.sortedResults.get(0).score == 5);
	}

	@Test
	public void droppedConnectionIsReported() throws Exception {
		play(false);
		// Dropping every connection on the server reaches the screen as onDisconnectFromServer and
		// makes the service inactive.
		server.room.dropConnections();

		await("the disconnect", () -> screen.disconnected);
		assertFalse(service.isActive());
	}

	@Test
	public void failedSignOnIsReported() {
		// A Tournament with nothing set fails the sign-on. The second attempt shows that the
		// screen listener is still registered after a failure.
		service.connectToRoom(new Tournament());
		await("the failure", () -> screen.failedToSignIn);
		assertFalse(service.isActive());

		// the screen still hears the next attempt
		screen.failedToSignIn = false;
		service.connectToRoom(new Tournament());
		await("the second failure", () -> screen.failedToSignIn);
	}
}
