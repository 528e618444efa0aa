package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.stubs.GameServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dashboard's jobs through NextpeerActivity's launchers, as a game opens them, against the
 * game's server stand-ins: tap a control, read the next screen or dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/** The game's listener: records the calls that reach it. */
	static final class Game extends NextpeerListener {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData) {
			calls.add("start " + startData.tournamentUuid);
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData) {
			calls.add("end");
		}

		@Override
		public void onNextpeerReturnToGame() {
			calls.add("returnToGame");
		}
	}

	GameServer server;
	Application app;
	final Game game = new Game();
	NextpeerActivity activity;
	SecondPlayer second;

	@Before
	public void startGame() throws Exception {
		server = GameServer.start();
		server.room.tournamentSeconds = 2;
		app = RuntimeEnvironment.getApplication();
		// the library's singletons outlive a test; each test starts as a new process would
		for (Class<?> type : new Class<?>[] { Nextpeer.class, WebServiceClient.class, AccountManager.class,
				ProfileManager.class, TournamentService.class, FriendsService.class, InGameNotifier.class }) {
			clear(type, "instance");
		}
		clear(InitSettingsLoader.class, "sInstance");
		TransientStore.clear();
		Nextpeer.initialize(app, "dashboard-game", game);
		Nextpeer.onStart();
	}

	@After
	public void stopGame() throws Exception {
		TournamentService.getInstance().abortConnecting(true);
		if (second != null) {
			second.close();
		}
		server.stop();
	}

	static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the activity the library last started, as Android would. */
	NextpeerActivity openStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		activity = Robolectric.buildActivity(NextpeerActivity.class, intent).setup().get();
		return activity;
	}

	Fragment root() {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag("NPRootFragment");
	}

	<T extends Fragment> T awaitScreen(final Class<T> type) {
		await(type.getSimpleName(), () -> type.isInstance(root()));
		return type.cast(root());
	}

	Fragment dialog(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Launch, login, tournament selection, random lobby with its waiting players, the game. */
	void playRandomGame() throws Exception {
		Nextpeer.launch();
		openStarted();
		TournamentSelectionFragment selection = awaitScreen(TournamentSelectionFragment.class);
		ListView tournaments = (ListView) selection.getView().findViewById(R.id.np__tournament_selection_listview);
		assertEquals(2, tournaments.getAdapter().getCount());
		tapRow(tournaments, 0);

		RandomLoadingFragment lobby = awaitScreen(RandomLoadingFragment.class);
		await("the room", () -> TournamentService.getInstance().getPlayerCount() == 1);
		assertEquals(app.getString(R.string.np__tournament_loading_random_loading_bar_title_zero),
				text(lobby, R.id.np__tournament_loading_random_loading_bar_title));
		second = new SecondPlayer(server.room.getTcpPort(), "second-player");
		second.joinRoom("NPT_QUICK");
		await("the game's start", () -> game.calls.contains("start NPT_QUICK"));
		await("the dashboard to close", () -> activity.isFinishing());
	}

	@Test
	public void launchLogsInThenSelectionLobbyAndGameStart() throws Exception {
		server.web.addTournament("NPT_LAST", "Last One Standing", 3, 0);
		playRandomGame();
		assertFalse(game.calls.contains("returnToGame"));
	}

	@Test
	public void gameEndOpensRandomResultsAndReplayReturnsToTheLobby() throws Exception {
		server.web.addTournament("NPT_LAST", "Last One Standing", 3, 0);
		playRandomGame();
		await("the game's end", () -> game.calls.contains("end"));
		openStarted();
		TournamentResultsRandomFragment results = awaitScreen(TournamentResultsRandomFragment.class);
		ListView ranks = (ListView) results.getView().findViewById(R.id.np__tournament_results_random_list_peers);
		System.out.println("DBG results " + TournamentService.getInstance().getResults() + " count " + ranks.getAdapter().getCount());
		await("the ranks", () -> ranks.getAdapter().getCount() == 2);

		results.getView().findViewById(R.id.np__tournament_results_random_bar_button_replay).performClick();
		assertTrue(root() instanceof UserLoadingFragment);
		RandomLoadingFragment lobby = awaitScreen(RandomLoadingFragment.class);
		assertEquals("NPT_QUICK", TransientStore.getTournament(lobby.getArguments()).getPublicId());
	}

	@Test
	public void disconnectScreenConfirmReturnsToTheGame() throws Exception {
		NextpeerActivity.launchDisconnect(app);
		openStarted();
		awaitScreen(TournamentDisconnectFragment.class);
		ReportToSupportDialog report = (ReportToSupportDialog) dialog("NPUIReportToSupportDialogFragment");
		report.getView().findViewById(R.id.np__dialog_question_button_confirm).performClick();
		await("the dashboard to close", () -> activity.isFinishing());
		assertTrue(game.calls.contains("returnToGame"));
	}
}
