package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static com.pelverix.android.TestHost.forgetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pelverix.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game-facing calls of Nextpeer: their argument and state checks, and the player calls through the running library. */
@RunWith(RobolectricTestRunner.class)
public class NextpeerTest {

	GameServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		forgetSingletons();
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		forgetSingletons();
	}

	/**
	 * Passes only when the call throws IllegalArgumentException; any other exception escapes and
	 * fails the test.
	 */
	static void assertRejected(Runnable call) {
		try {
			call.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void argumentsAreCheckedFirstAndCallsWaitForInitializeAndOnStart() {
		assertRejected(() -> Nextpeer.initialize(null, "key", TestHost.listener()));
		assertRejected(() -> Nextpeer.initialize(app, "", TestHost.listener()));
		assertRejected(() -> Nextpeer.initialize(app, "key", null));
		// Rejected arguments leave the library uninitialized.
		assertFalse(Nextpeer.isNextpeerInitialized());

		// not initialized: arguments are still checked, the rest returns nothing
		assertRejected(() -> Nextpeer.pushDataToOtherPlayers(new byte[0]));
		assertRejected(() -> Nextpeer.unreliablePushDataToOtherPlayers(null));
		assertRejected(() -> Nextpeer.reportScoreForCurrentTournament(-1));
		assertRejected(() -> Nextpeer.registerToSynchronizedEvent("", 100));
		assertRejected(() -> Nextpeer.requestRecordingControlPauseRecording(""));
		assertNull(Nextpeer.getCurrentPlayerDetails());
		assertEquals(0, Nextpeer.timeLeftForTournament());

		// initialized, onStart not called: nothing has started
		NextpeerListener game = TestHost.listener();
		Nextpeer.initialize(app, "key", game);
		// A second initialize is ignored: the first listener stays.
		Nextpeer.initialize(app, "other", TestHost.listener());
		assertSame(game, Nextpeer.getInstance().getListener());
		assertFalse(Nextpeer.isCurrentlyInTournament());
		assertNull(Nextpeer.getCurrentPlayerDetails());
		// Before onStart a score report does nothing and creates no TournamentService.
		Nextpeer.reportScoreForCurrentTournament(5);
		assertNull(TournamentService.getInstance());
		// Settings are checked for null even before onStart.
		assertRejected(() -> Nextpeer.setNextpeerSettings(null));
	}

	@Test
	public void onStartStartsTheSubsystemsOnceAndThePlayerCallsReachTheProfile() {
		Nextpeer.initialize(app, "key", TestHost.listener());
		Nextpeer.onStart();
		TournamentService rooms = TournamentService.getInstance();
		Nextpeer.onStart();
		// A second onStart keeps the same TournamentService.
		assertSame(rooms, TournamentService.getInstance());
		await("the profile", () -> ProfileManager.getInstance().getProfile() != null);

		NextpeerTournamentPlayer player = Nextpeer.getCurrentPlayerDetails();
		assertEquals(AccountManager.getInstance().getUserId(), player.playerId);

		Nextpeer.changeCurrentPlayerName("  Ada  ");
		// Names are trimmed and a blank name is ignored, so the player keeps "Ada"; the avatar URL
		// is trimmed the same way.
		Nextpeer.changeCurrentPlayerName("   ");
		Nextpeer.changeCurrentPlayerAvatarUrl(" http://127.0.0.1/a.png ");
		assertEquals("Ada", Nextpeer.getCurrentPlayerDetails().playerName);
		assertEquals("http://127.0.0.1/a.png", Nextpeer.getCurrentPlayerDetails().playerImageUrl);
		// The name is also written to the profile's stored preferences.
		assertEquals("Ada", ProfileManager.getInstance().preferences.getName());

		NextpeerSettings settings = new NextpeerSettings();
		Nextpeer.setNextpeerSettings(settings);
		assertSame(settings, Nextpeer.getNextpeerSettings());
	}
}
