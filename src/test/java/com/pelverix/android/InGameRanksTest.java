package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static com.pelverix.android.TestHost.forgetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.pelverix.stubs.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-game ranks over the game's screen, from a tournament on the stand-in servers with a
 * second player.
 */
@RunWith(RobolectricTestRunner.class)
public class InGameRanksTest {

	/**
	 * Null in tests that start no game, which stopGame checks.
	 */
	GameServer server;
	SecondPlayer second;

	/** Starts the library as a new process would, with the given display settings. */
	void startGame(NextpeerSettings settings) throws Exception {
		server = GameServer.start();
		server.web.addTournament("NPT_LAST", "Last One Standing", 3, 0);
		forgetSingletons();
		// A null settings argument leaves the library's own display settings in place.
		Nextpeer.initialize(RuntimeEnvironment.getApplication(), "ranks-game", TestHost.listener(), settings);
		Nextpeer.onStart();
		await("a profile", () -> ProfileManager.getInstance().getProfile() != null);
	}

	@After
	public void stopGame() throws Exception {
		if (server != null) {
			TestHost.stopGame(server, second);
		}
	}

	/** Joins a room as the loading screen does; the second player, with avatar 2, makes it start. */
	void play(boolean gameControlled) throws Exception {
		// The second player's name and avatar URL are registered before it joins, so its tile
		// shows avatar 2.
		server.room.setPlayer("second-player", "Second", server.web.getBaseUrl() + "avatars/2.png");
		TournamentService service = TournamentService.getInstance();
		Tournament t = TournamentServiceTest.tournament(gameControlled);
		service.connectToRoom(t);
		// The device must be in the room alone before the second player joins; the second arrival
		// is what starts the tournament.
		await("the room", () -> service.getPlayerCount() == 1);
		second = new SecondPlayer(server.room.getTcpPort(), "second-player");
		second.joinRoom(t.getPublicId());
		await("the start", () -> service.isStarted());
	}

	static NPRanksView shownView() {
		final NPRanksView view = InGameNotifier.getInstance().view;
		// A view that exists but is detached counts as not shown.
		return view != null && view.getParent() != null ? view : null;
	}

	/** The tiles from left to right as they are drawn. */
	static List<NPRankTileView> tilesOnScreen() {
		final NPRanksView view = shownView();
		final List<NPRankTileView> tiles = new ArrayList<NPRankTileView>();
		for (int i = 0; i < view.getChildCount(); i++) {
			tiles.add((NPRankTileView) view.getChildAt(i));
		}
		// Child order need not match screen order, so tiles are sorted by x to read them left to
		// right.
		Collections.sort(tiles, new Comparator<NPRankTileView>() {
			public int compare(NPRankTileView a, NPRankTileView b) {
				return Float.compare(a.getX(), b.getX());
			}
		});
		return tiles;
	}

	static Bitmap avatar(String url) {
		// The cache keys circle-cropped avatars by the prefix plus the URL; the tests compare
		// bitmaps by identity against these entries.
		return (Bitmap) InGameNotifier.getInstance().imageCache.get("DisplayCircle" + url);
	}

	static boolean leads(String url) {
		// Leading means both tiles are shown and the leftmost tile holds that player's avatar.
		return shownView() != null && shownView().getChildCount() == 2 && tilesOnScreen().get(0).getBitmap() == avatar(url);
	}

	@Test
	public void ranksShowInScoreOrderAndSwapWhenAPlayerOvertakes() throws Exception {
		startGame(null);
		play(false);
		final String mine = ProfileManager.getInstance().getProfile().player.getImageUrl();
		final String theirs = server.web.getBaseUrl() + "avatars/2.png";
		Nextpeer.reportScoreForCurrentTournament(50);
		// Non-final score, so the tournament keeps running.
		second.score(20, false);

		await("the ranks with me ahead", () -> leads(mine));
		final NPRanksView view = shownView();
		assertTrue(view instanceof NPRanksListHorizontalView);
		// The view is measured and laid out so the tiles' x positions are real for tilesOnScreen.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		assertTrue(avatar(theirs) != null && avatar(theirs) != avatar(mine));
		List<NPRankTileView> tiles = tilesOnScreen();
		// Ranks are asserted as 0 for the leftmost tile and 1 for the next.
		assertEquals(0, tiles.get(0).getRank());
		assertSame(avatar(theirs), tiles.get(1).getBitmap());
		assertEquals(1, tiles.get(1).getRank());

		second.score(90, false);
		await("the other player ahead", () -> leads(theirs));
		// The overtake must reuse the same view, only swapping the tiles.
		assertSame(view, shownView());
		tiles = tilesOnScreen();
		assertEquals(0, tiles.get(0).getRank());
		assertSame(avatar(mine), tiles.get(1).getBitmap());
		assertEquals(1, tiles.get(1).getRank());
	}

	@Test
	public void aReboundListKeepsOneTileEachAndATileBoundWithoutAvatarTakesItLater() {
		final NPRanksListHorizontalView view = new NPRanksListHorizontalView(RuntimeEnvironment.getApplication());
		final Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Binding the same two ranks twice, the second time with no avatar for one tile, must
		// still leave exactly two tiles.
		view.bindRanks(0, 2, Arrays.asList(avatar, avatar), 0, 2);
		view.bindRanks(0, 2, Arrays.asList(avatar, null), 0, 2);
		assertEquals(2, view.getChildCount());
		// A later selection with both avatars must fill the tile that was bound without one.
		view.moveSelection(0, 2, Arrays.asList(avatar, avatar), 0);
		assertSame(avatar, ((NPRankTileView) view.getChildAt(1)).getBitmap());
	}

	@Test
	public void ranksHideWhileTurnedOffAndAtTheEnd() throws Exception {
		final NextpeerSettings settings = new NextpeerSettings();
		// SOLO style is expected to show NPRanksSoloView.
		settings.inGameNotificationStyle = NextpeerSettings.NextpeerRankingDisplayStyle.SOLO;
		startGame(settings);
		// A game-controlled tournament, so the game ends it with
		// reportControlledTournamentOverWithScore.
		play(true);
		Nextpeer.reportScoreForCurrentTournament(10);
		await("the ranks", () -> shownView() != null);
		assertTrue(shownView() instanceof NPRanksSoloView);

		Nextpeer.enableRankingDisplay(false);
		await("the ranks hidden", () -> InGameNotifier.getInstance().view == null);
		// the status keeps coming each second, and shows nothing while the display is off
		second.score(30, false);
		// A 1.5-second wait covers the status updates arriving each second; none may bring the
		// view back.
		final long until = System.currentTimeMillis() + 1500;
		await("a while", () -> System.currentTimeMillis() > until);
		assertNull(InGameNotifier.getInstance().view);

		Nextpeer.enableRankingDisplay(true);
		await("the ranks again", () -> shownView() != null);
		final View shown = shownView();
		Nextpeer.reportControlledTournamentOverWithScore(40);
		await("the ranks hidden at the end", () -> InGameNotifier.getInstance().view == null);
		// At the end the view is not only dropped but also detached from its parent.
		assertNull(shown.getParent());
	}
}
