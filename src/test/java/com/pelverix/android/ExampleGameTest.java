package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.pelverix.example.ExampleGameActivity;
import com.pelverix.stubs.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: the example game against the stand-ins, from its Play button through a random
 * tournament with a second device to the tournament's end. It prints each dashboard screen that
 * shows and each listener call that the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameTest {
	GameServer server;
	SecondPlayer second;
	NextpeerActivity dashboard;
	String screen = "";
	final List<String> gameCalls = new ArrayList<String>();

	@After
	public void stop() throws Exception {
		if (second != null) {
			second.close();
		}
		server.stop();
	}

	@Test
	public void exampleGamePlaysARandomTournamentToItsEnd() throws Exception {
		server = GameServer.start();
		server.room.tournamentSeconds = 2;
		Application app = RuntimeEnvironment.getApplication();
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

		((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();
		openDashboard(app);
		// with one tournament on offer the login goes on to its lobby
		awaitScreen(RandomLoadingFragment.class);
		await("the room", () -> TournamentService.getInstance().getPlayerCount() == 1);
		second = new SecondPlayer(server.room.getTcpPort(), "second-device");
		second.joinRoom(TournamentService.getInstance().getCurrentItem().getPublicId());
		await("onTournamentStart", () -> gameCalls.contains("onTournamentStart"));
		MessageTournamentCustom data = second.await(MessageType.TournamentCustomMessage, 0);
		assertEquals("hello", new String(data.getCustomBuffer()));
		second.score(80, false);

		await("onTournamentEnd", () -> gameCalls.contains("onTournamentEnd"));
		openDashboard(app);
		TournamentResultsRandomFragment results = awaitScreen(TournamentResultsRandomFragment.class);
		// the second device answers the server's end with its final score; the server then ranks
		second.score(90, true);
		await("the final ranks", () -> results.peerAdapter.getCount() == 2 && results.peerAdapter.getItem(0).score == 90);
		assertEquals("second-device", results.peerAdapter.getItem(0).player.getUserId());
		assertEquals(10, results.peerAdapter.getItem(1).score);
	}

	void openDashboard(Application app) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("the dashboard was not started", intent);
		dashboard = Robolectric.buildActivity(NextpeerActivity.class, intent).setup().get();
	}

	<T extends Fragment> T awaitScreen(final Class<T> type) {
		await(type.getSimpleName(), () -> type.isInstance(root()));
		return type.cast(root());
	}

	Fragment root() {
		return dashboard.getSupportFragmentManager().findFragmentByTag("NPRootFragment");
	}

	void printScreen() {
		Fragment shown = dashboard == null ? null : root();
		if (shown != null && !screen.equals(shown.getClass().getSimpleName())) {
			screen = shown.getClass().getSimpleName();
			System.out.println("screen: " + screen);
		}
	}

	/** Idles the main looper until the condition holds, printing the screens and the game's calls on the way. */
	void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			printScreen();
			shadowOf(Looper.getMainLooper()).idle();
			printScreen();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExampleGame").subList(gameCalls.size(), ShadowLog.getLogsForTag("ExampleGame").size())) {
				gameCalls.add(item.msg.split(" ")[0]);
				System.out.println("game:   " + item.msg);
			}
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
