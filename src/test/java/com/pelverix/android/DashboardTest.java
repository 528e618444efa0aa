/*
 * Drives the dashboard activity end to end under Robolectric against a local GameServer. Each test
 * makes the library start NextpeerActivity through one of its launchers, then opens the recorded
 * intent with openStarted. It then waits, through awaitScreen or dialog, for the root fragment or
 * a tagged dialog fragment, and taps views to move on. The Game listener records the library's
 * callbacks as strings such as "start NPT_QUICK", "end" and "returnToGame", and tests assert on
 * them. startGame resets singletons and initializes the library before each test, and stopGame
 * hands the server and any SecondPlayer to TestHost; helpers such as openHome and playRandomGame
 * chain steps that each wait on state the previous one set.
 */
package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static com.pelverix.android.TestHost.forgetSingletons;
import static com.pelverix.android.TestHost.socialAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.stubs.GameServer;
import com.pelverix.stubs.WebApiStub;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dashboard's jobs through NextpeerActivity's launchers, as a game opens them, against the
 * game's server stand-ins: tap a control, read the next screen or dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/** The game's listener: records the calls that reach it. */
	static final class Game extends NextpeerListener {
		/**
		 * A copy-on-write list, so contains checks made by await predicates can read it while
		 * callbacks append to it, whichever thread delivers them.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData) {
			// Keeps the tournament's uuid so a test can tell which tournament started; after
			// playRandomGame("NPT_LAST") the entry is "start NPT_LAST", as the uuid there equals
			// the public id.
			calls.add("start " + startData.tournamentUuid);
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData) {
			// Only the fact of the end is kept; tests wait for "end" before opening the results
			// activity the library starts next.
			calls.add("end");
		}

		@Override
		public void onNextpeerReturnToGame() {
			// Tests that leave the dashboard by the back key, the home key or an error's confirm
			// assert this entry to show that control went back to the game.
			calls.add("returnToGame");
		}
	}

	GameServer server;
	Application app;
	final Game game = new Game();
	/**
	 * Set by openStarted; the lifecycle steps tests drive later (pause, stop, restart, newIntent,
	 * destroy) go through it.
	 */
	ActivityController<NextpeerActivity> controller;
	NextpeerActivity activity;
	/**
	 * Null unless a test brings in a second room client; stopGame passes it to TestHost either
	 * way.
	 */
	SecondPlayer second;

	@Before
	public void startGame() throws Exception {
		server = GameServer.start();
		// Two seconds of play per tournament, so the tournament end that result tests wait for
		// comes soon after the start.
		server.room.tournamentSeconds = 2;
		app = RuntimeEnvironment.getApplication();
		// Called before initialize, so the reset happens ahead of the library's setup for this
		// test and not after it.
		forgetSingletons();
		// Every launch and sign-in in this class uses the game key "dashboard-game", which must
		// match the key given here.
		Nextpeer.initialize(app, "dashboard-game", game);
		Nextpeer.onStart();
	}

	@After
	public void stopGame() throws Exception {
		TestHost.stopGame(server, second);
	}

	/** Opens the activity the library last started, as Android would. */
	NextpeerActivity openStarted() {
		// getNextStartedActivity removes the intent it returns, so successive calls open the
		// launches in order, and a call without a new launch fails the assert.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// setup() runs create, start, post-create, resume and visible, so the activity's first
		// screen transaction is already queued when it returns.
		controller = Robolectric.buildActivity(NextpeerActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	Fragment root() {
		// Idles the main looper first so pending fragment transactions and posted work have run
		// before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag("NPRootFragment");
	}

	<T extends Fragment> T awaitScreen(final Class<T> type) {
		// TestHost.await keeps calling root(), which idles each time, so every poll also advances
		// the UI until the screen has the wanted type.
		await(type.getSimpleName(), () -> type.isInstance(root()));
		return type.cast(root());
	}

	Fragment dialog(String tag) {
		// Same idle-then-lookup as root(), by a dialog's own tag such as
		// "NPChangeNameDialogFragment"; null means not shown or already dismissed, which tests
		// assert after a cancel or confirm.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static String text(Fragment fragment, int id) {
		// Throws if the fragment has no view yet or the id is not a TextView, so callers read only
		// after the screen has been awaited.
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	static void tapRow(android.widget.AdapterView<?> list, int position) {
		// The row view comes from the adapter rather than from the list's children, so it works
		// whether or not the row is laid out; performItemClick passes the position and item id to
		// the item click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			// Reads the whole body as UTF-8 and closes the stream; an error status makes
			// getInputStream throw, which fails the calling test.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device signs in with a social account and opens the dashboard on Home. */
	HomeFragment openHome() throws Exception {
		// account[0] is the id that getUserId and createMatch use; the other tests' friend uses
		// "20001", so the two accounts differ.
		String[] account = socialAccount("dashboard-game", "10001");
		// Waits for the guest profile first, so the credentials saved next replace a finished
		// guest login.
		await("the guest's profile", () -> ProfileManager.getInstance().getProfile() != null);
		AccountManager.getInstance().saveUserCredentials(account[0], account[1], AccountManager.AccountType.UserAccountTypeFacebook);
		// Marks the cached profile stale so the dashboard loads it again for the social account
		// whose name Home then shows.
		ProfileManager.getInstance().getProfile().invalidate();
		Nextpeer.launch();
		openStarted();
		HomeFragment home = awaitScreen(HomeFragment.class);
		// Waits for resume as well as for the fragment to become root, before any taps on Home.
		await("Home's resume", () -> home.isResumed());
		return home;
	}

	WebApiStub.User user() {
		// The server's record of the signed-in user, keyed by the id AccountManager holds; tests
		// compare its name and imageUrl with what the dashboard shows or sent.
		return server.web.users.get(AccountManager.getInstance().getUserId());
	}

	/** Taps the action bar's settings button, then the menu row with this title. */
	void tapMenu(int titleId) {
		// Resolves the string resource so the row is matched by the same text the menu shows.
		tapMenu(app.getString(titleId));
	}

	void tapMenu(String title) {
		// Tapping the overflow first builds the popup whose rows are searched next.
		activity.findViewById(R.id.np__widget_dummy_action_bar_overflow_image_view).performClick();
		Fragment screen = root();
		// Only these two screens are handled; any other root screen makes the cast throw
		// ClassCastException.
		PopupMenu menu = screen instanceof HomeFragment ? ((HomeFragment) screen).menu : ((TournamentResultsRandomFragment) screen).overflowMenu;
		// Finds the first TextView whose text equals the title.
		View row = TestHost.find(menu.contentView, v -> v instanceof TextView && title.equals(((TextView) v).getText().toString()));
		// Climbs from the text to the ancestor whose parent is the popup's vertical track
		// container; that ancestor, not the TextView, is the row that takes the click.
		while (((View) row.getParent()).getId() != R.id.np__popup_vertical_tracks) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Idles so the dialog or screen change the click causes is in place before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The web dialog the last tap opened, once shown. */
	WebDialog awaitWebDialog() {
		await("the web dialog", () -> webDialog() != null);
		return webDialog();
	}

	/** The last web dialog shown that still shows (a prompt may show after it); null when none does. */
	static WebDialog webDialog() {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog back, so a prompt shown after the web dialog is
		// passed over; dismissed dialogs stay in the shown list, hence the isShowing check.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof WebDialog && shown.get(i).isShowing()) {
				return (WebDialog) shown.get(i);
			}
		}
		return null;
	}

	/** Reads the page the web dialog loaded, as the WebView would, and follows the link with this id. */
	void tapPageLink(WebDialog dialog, String id) throws Exception {
		// Uses the URL the WebView last loaded; once the page has been sent a javascript answer
		// that URL is no longer the page, so the customize tests pass the page URL themselves.
		tapPageLink(dialog, shadowOf(dialog.webView).getLastLoadedUrl(), id);
	}

	void tapPageLink(WebDialog dialog, String url, String id) throws Exception {
		// Fetches the page from the local web server directly, because Robolectric's WebView
		// shadow does not load pages.
		String page = read((HttpURLConnection) new URL(url).openConnection());
		// Matches an anchor written exactly as id then href; the id goes into the regex unquoted,
		// so it must not hold regex metacharacters.
		Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(id + " in " + page, link.find());
		// Undoes the HTML escaping of ampersands, e.g. a?x=1&amp;y=2 becomes a?x=1&y=2, before the
		// client sees the link.
		String href = link.group(1).replace("&amp;", "&");
		// Hands the href to the dialog's WebViewClient as a navigation; the assert requires the
		// client to return true, i.e. to handle the link itself.
		assertTrue(shadowOf(dialog.webView).getWebViewClient().shouldOverrideUrlLoading(dialog.webView, href));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the social sign-in stand-in's activity that the screen started, as the user signing in. */
	void signIn() {
		// Answers the sign-in activity this dashboard started; the idle then delivers the result
		// to the screen that waits for it.
		TestHost.answerSignIn(activity, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launch, login, tournament selection, random lobby with its waiting players, the game. */
	void playRandomGame(String publicId) throws Exception {
		// A second tournament next to NPT_QUICK is why the login stops at the selection list with
		// two rows instead of going straight to a lobby.
		server.web.addTournament("NPT_LAST", "Last One Standing", 3, 0);
		// Keeps the lobby waiting up to 30 seconds, so it is still open when the second player
		// joins; the countdown check below depends on this value.
		server.room.lobbySeconds = 30;
		Nextpeer.launch();
		openStarted();
		TournamentSelectionFragment selection = awaitScreen(TournamentSelectionFragment.class);
		ListView tournaments = (ListView) selection.getView().findViewById(R.id.np__tournament_selection_listview);
		assertEquals(2, tournaments.getAdapter().getCount());
		// Picks row 0 or 1 by public id, so the order in which the server lists the two
		// tournaments does not matter.
		int row = ((Tournament) tournaments.getAdapter().getItem(0)).getPublicId().equals(publicId) ? 0 : 1;
		tapRow(tournaments, row);

		RandomLoadingFragment lobby = awaitScreen(RandomLoadingFragment.class);
		// Only this device is in the room before the second player joins.
		await("the room", () -> TournamentService.getInstance().getPlayerCount() == 1);
		// With this device alone in the room, the bar's title is the string whose name ends in
		// _zero.
		assertEquals(app.getString(R.string.np__tournament_loading_random_loading_bar_title_zero),
				text(lobby, R.id.np__tournament_loading_random_loading_bar_title));
		await("the countdown", () -> !text(lobby, R.id.np__tournament_loading_random_loading_bar_text_progress).isEmpty());
		int seconds = Integer.parseInt(text(lobby, R.id.np__tournament_loading_random_loading_bar_text_progress));
		// The countdown starts from lobbySeconds = 30; the lower bound leaves room for time spent
		// polling, so 28 passes while 19 fails.
		assertTrue("countdown " + seconds, seconds > 20 && seconds <= 30);
		// A second client on the room's TCP port; joining the same tournament gives the room its
		// second player, and the game then starts.
		second = new SecondPlayer(server.room.getTcpPort(), "second-player");
		second.joinRoom(publicId);
		await("the game's start", () -> game.calls.contains("start " + publicId));
		// After the start reaches the game, the dashboard finishes itself.
		await("the dashboard to close", () -> activity.isFinishing());
	}

	@Test
	public void launchLogsInThenSelectionLobbyAndGameStart() throws Exception {
		playRandomGame("NPT_QUICK");
		// Starting a game hands control back through onTournamentStart, not through
		// onNextpeerReturnToGame.
		assertFalse(game.calls.contains("returnToGame"));
	}

	@Test
	public void gameEndOpensRandomResultsWithLiveRanksAndReplayReturnsToTheLobby() throws Exception {
		playRandomGame("NPT_LAST");
		// Ends this device's play with 77; the game gets onTournamentEnd and the library starts
		// the results activity that openStarted opens next.
		Nextpeer.reportControlledTournamentOverWithScore(77);
		await("the game's end", () -> game.calls.contains("end"));
		openStarted();
		TournamentResultsRandomFragment results = awaitScreen(TournamentResultsRandomFragment.class);
		ListView ranks = (ListView) results.getView().findViewById(R.id.np__tournament_results_random_list_peers);
		// Two ranks show while the second player is still playing.
		await("the live ranks", () -> ranks.getAdapter().getCount() == 2);
		// The second player dies with 80, beating this device's 77, so it must move to first with
		// isStillPlaying false.
		second.event(TablerEvent.kNPTablerEventUserDied.getCode(), TournamentServiceTest.map("finalScore", 80));
		await("the final ranks", () -> {
			TournamentPlayerResult first = (TournamentPlayerResult) ranks.getAdapter().getItem(0);
			return first.player.getUserId().equals("second-player") && first.score == 80 && !first.isStillPlaying;
		});
		assertEquals(77, ((TournamentPlayerResult) ranks.getAdapter().getItem(1)).score);

		// Replay goes back to the lobby of the same tournament, which the lobby's arguments carry
		// through TransientStore.
		results.getView().findViewById(R.id.np__tournament_results_random_bar_button_replay).performClick();
		RandomLoadingFragment lobby = awaitScreen(RandomLoadingFragment.class);
		assertEquals("NPT_LAST", TransientStore.getTournament(lobby.getArguments()).getPublicId());
	}

	@Test
	public void homeShowsThePlayerAndTheMatchesWaitingForItAndOpensCurrentMatchesAndPlayRandom() throws Exception {
		String[] friend = socialAccount("dashboard-game", "20001");
		String[] account = socialAccount("dashboard-game", "10001");
		// A match between the friend and this device's account id, which Home counts in its
		// current-matches badge.
		TestHost.createMatch("dashboard-game", friend, account[0]);
		HomeFragment home = openHome();
		assertEquals(user().name, text(home, R.id.np__home_current_player_name));
		assertEquals("1", text(home, R.id.np__home_your_current_matches_button_badge));

		home.getView().findViewById(R.id.np__home_your_current_matches_button).performClick();
		awaitScreen(CurrentMatchesFragment.class);
		// Back from Current Matches returns to Home instead of closing the dashboard.
		activity.onBackPressed();
		home = awaitScreen(HomeFragment.class);
		assertFalse(activity.isFinishing());

		home.getView().findViewById(R.id.np__home_play_random_tournament_button).performClick();
		RandomLoadingFragment lobby = awaitScreen(RandomLoadingFragment.class);
		// NPT_QUICK is the lobby here, as this test adds no other tournament to the server.
		assertEquals("NPT_QUICK", TransientStore.getTournament(lobby.getArguments()).getPublicId());
	}

	@Test
	public void homeServerUrlButtonOpensItsPageInTheWebDialogWhoseCloseLinkClosesIt() throws Exception {
		HomeFragment home = openHome();
		home.getView().findViewById(R.id.np__server_url_clickable_button).performClick();
		WebDialog dialog = awaitWebDialog();
		// The button opens the news page under the server's ui path, with a query string.
		assertTrue(shadowOf(dialog.webView).getLastLoadedUrl().startsWith(server.web.getBaseUrl() + "ui/page/news?"));
		// The page's close link dismisses the dialog through the WebViewClient.
		tapPageLink(dialog, "close");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void homePromptsForTheNameWhichChangesOnConfirmAndTheMenusNameDialogKeepsItOnCancel() throws Exception {
		HomeFragment home = openHome();
		// Home shows the name prompt by itself after opening, with no tap.
		await("the name prompt", () -> dialog("NPChangeNameDialogFragment") != null);
		ChangeNameDialogFragment dialog = (ChangeNameDialogFragment) dialog("NPChangeNameDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.np__dialog_changename_text)).setText("Ann");
		// Confirm sends the name to the server, updates Home's label and dismisses the dialog.
		dialog.getView().findViewById(R.id.np__dialog_changename_button_positive).performClick();
		await("the new name", () -> "Ann".equals(text(home, R.id.np__home_current_player_name)));
		assertEquals("Ann", user().name);
		assertEquals(null, dialog("NPChangeNameDialogFragment"));

		// The same dialog opened from the menu; cancel leaves the server's name as "Ann" and
		// clears Home's isDialogShowing flag.
		tapMenu(R.string.np__menu_action_change_name);
		dialog = (ChangeNameDialogFragment) dialog("NPChangeNameDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.np__dialog_changename_text)).setText("Bob");
		dialog.getView().findViewById(R.id.np__dialog_changename_button_negative).performClick();
		assertEquals(null, dialog("NPChangeNameDialogFragment"));
		assertEquals("Ann", user().name);
		assertFalse(home.isDialogShowing);
	}

	@Test
	public void homeMenuLogOutQuestionCancelKeepsTheAccount() throws Exception {
		openHome();
		// Saved before the menu tap so the test can show that a cancel leaves both the id and the
		// account type unchanged.
		String social = AccountManager.getInstance().getUserId();
		tapMenu(R.string.np__menu_action_fb_logout);
		// The negative answer to the log-out question closes the dialog and keeps Home as root.
		dialog("NPUIQuestionAlertDialogFragment").getView().findViewById(R.id.np__dialog_question_button_negative).performClick();
		assertEquals(null, dialog("NPUIQuestionAlertDialogFragment"));
		assertTrue(root() instanceof HomeFragment);
		assertEquals(social, AccountManager.getInstance().getUserId());
		assertEquals(AccountManager.AccountType.UserAccountTypeFacebook, AccountManager.getInstance().getAccountType());
	}

	@Test
	public void customizeWebDialogLogsInFromThePageAndItsDashboardLinkReturnsToTheLogin() throws Exception {
		// The guest profile must exist first, since the page URL carries the user id checked
		// below.
		await("the guest's profile", () -> ProfileManager.getInstance().getProfile() != null);
		// Starts the dashboard on the customize screen at the given stage instead of on Home or a
		// lobby.
		NextpeerActivity.launchCustomizeDialog(app, ConnectionStage.FIRST_INTERACTION);
		openStarted();
		awaitScreen(UserCustomizeFragment.class);
		WebDialog dialog = awaitWebDialog();
		String page = shadowOf(dialog.webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.web.getBaseUrl() + "ui/customize/customize?"));
		assertTrue(page, page.contains("i=" + AccountManager.getInstance().getUserId()));
		// The WebView shadow never finishes a load by itself, so the test reports the finish,
		// after which the stage is stored as the last user state.
		shadowOf(dialog.webView).getWebViewClient().onPageFinished(dialog.webView, page);
		assertEquals(ConnectionStage.FIRST_INTERACTION, LocalUserPrefs.getLastUserStateCode());

		tapPageLink(dialog, page, "login");
		// The login's result comes back to the page as a javascript call with result 1, which the
		// WebView loads as its newest URL.
		await("the login's answer", () -> shadowOf(dialog.webView).getLastLoadedUrl().contains("npOnMessage(\"login\", {\"result\":1})"));

		// launchDashboard dismisses the web dialog and goes on to the lobby.
		tapPageLink(dialog, page, "launchDashboard");
		assertFalse(dialog.isShowing());
		awaitScreen(RandomLoadingFragment.class);
	}

	@Test
	public void customizeWebDialogShowsAgainAfterTheAppReturnsAndItsCloseLinkReturnsToTheGame() throws Exception {
		NextpeerActivity.launchCustomizeDialog(app, ConnectionStage.TOURNAMENT_RESULTS);
		openStarted();
		awaitScreen(UserCustomizeFragment.class);
		WebDialog dialog = awaitWebDialog();
		// Sending the activity to the background hides the dialog; bringing it back shows the same
		// dialog instance again.
		controller.pause().stop();
		assertFalse(dialog.isShowing());
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		tapPageLink(dialog, "close");
		assertFalse(dialog.isShowing());
		await("the dashboard to close", () -> activity.isFinishing());
		// Close at this stage finishes the dashboard and returns control to the game.
		assertTrue(game.calls.contains("returnToGame"));
	}

	/** Starts the library again, as the game's next process does, and waits for the profile. */
	void restart() throws Exception {
		// Destroys the current activity before the library restarts, so the next openStarted
		// builds a fresh one.
		controller.pause().stop().destroy();
		TestHost.startLibrary("dashboard-game", game);
	}

	/** Opens the started dashboard, which shows the customize screen at this stage; its page loads. */
	void customizeLoads(ConnectionStage stage) {
		openStarted();
		assertEquals(stage, awaitScreen(UserCustomizeFragment.class).displayLevel);
		WebDialog dialog = awaitWebDialog();
		// Reports the page's finish, which stores this stage as the one last shown.
		shadowOf(dialog.webView).getWebViewClient().onPageFinished(dialog.webView, shadowOf(dialog.webView).getLastLoadedUrl());
	}

	@Test
	public void aGuestsCustomizeStagesShowAtTheirPlacesOnceEach() throws Exception {
		// A new guest's library start launches the customize page by itself, at INIT.
		await("the customize page's launch", () -> shadowOf(app).peekNextStartedActivity() != null);
		customizeLoads(ConnectionStage.INIT);
		restart();
		// Once INIT has been shown, a restart launches nothing, so that page appears only once.
		assertNull(shadowOf(app).peekNextStartedActivity());
		Nextpeer.launch();
		// The first launch after that shows FIRST_INTERACTION instead of the lobby.
		customizeLoads(ConnectionStage.FIRST_INTERACTION);
		restart();
		// This TransientStore pair makes launchResults open random results, where the
		// TOURNAMENT_RESULTS stage shows.
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
		NextpeerActivity.launchResults(app);
		customizeLoads(ConnectionStage.TOURNAMENT_RESULTS);
		restart();
		Nextpeer.launch();
		openStarted();
		// With all three stages shown, a launch goes on to the lobby.
		awaitScreen(RandomLoadingFragment.class);
	}

	@Test
	public void pushMessageOfAMatchInviteOpensTheMatchResults() throws Exception {
		String[] friend = socialAccount("dashboard-game", "20001");
		await("the guest's profile", () -> ProfileManager.getInstance().getProfile() != null);
		int matchId = TestHost.createMatch("dashboard-game", friend, AccountManager.getInstance().getUserId());
		Bundle push = new Bundle();
		push.putInt("type", 11);
		push.putInt("matchId", matchId);
		// A pending bundle of type 11 naming the match; the dashboard that launchPushMessage
		// starts reads it.
		Nextpeer.getInstance().setPendingBundle(push);
		NextpeerActivity.launchPushMessage(app);
		openStarted();
		TournamentResultsFriendsFragment results = awaitScreen(TournamentResultsFriendsFragment.class);
		// The results screen opens for the match id taken from the bundle.
		assertEquals(matchId, results.getArguments().getInt("matchId"));
	}

	@Test
	public void pushMessageOfAnUnknownMatchShowsMatchNotFoundWhoseConfirmReturnsToTheLogin() throws Exception {
		Bundle push = new Bundle();
		push.putInt("type", 11);
		// No match 999 exists on the server in this test, so the lookup fails.
		push.putInt("matchId", 999);
		Nextpeer.getInstance().setPendingBundle(push);
		NextpeerActivity.launchPushMessage(app);
		openStarted();
		awaitScreen(MatchNotFoundFragment.class);
		await("the report dialog", () -> dialog("NPUIReportToSupportDialogFragment") != null);
		dialog("NPUIReportToSupportDialogFragment").getView().findViewById(R.id.np__dialog_question_button_confirm).performClick();
		awaitScreen(RandomLoadingFragment.class);
		// Confirm replaces the screens with the lobby, leaving one back-stack entry.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Opens the random results screen once the guest's profile is loaded. */
	private TournamentResultsRandomFragment openRandomResults() {
		await("the guest's profile", () -> ProfileManager.getInstance().getProfile() != null);
		// The same TransientStore pair as in aGuestsCustomizeStagesShowAtTheirPlacesOnceEach
		// selects the random results screen.
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
		NextpeerActivity.launchResults(app);
		openStarted();
		return awaitScreen(TournamentResultsRandomFragment.class);
	}

	@Test
	public void randomResultsMenuTrackingItemOpensItsPage() throws Exception {
		TournamentResultsRandomFragment results = openRandomResults();
		await("the results' resume", () -> results.isResumed());
		tapMenu("Help");
		WebDialog dialog = awaitWebDialog();
		// The Help row opens the help page under the server's ui path.
		assertTrue(shadowOf(dialog.webView).getLastLoadedUrl().startsWith(server.web.getBaseUrl() + "ui/page/help?"));
	}

	@Test
	public void randomResultsMenuAndTheNameDialogOpenWhileTheProfileReloads() throws Exception {
		TournamentResultsRandomFragment results = openRandomResults();
		await("the results' resume", () -> results.isResumed());
		// Starts a forced profile reload; the menu and the name dialog below are used while it may
		// still be running.
		ProfileManager.getInstance().fetchProfile(true);
		activity.findViewById(R.id.np__widget_dummy_action_bar_overflow_image_view).performClick();
		assertNotNull(results.overflowMenu);
		new ChangeNameDialogFragment().show(activity.getSupportFragmentManager(), "NPChangeNameDialogFragment");
		// Runs the show transaction at once so the dialog's view exists for the lines that follow.
		activity.getSupportFragmentManager().executePendingTransactions();
		ChangeNameDialogFragment dialog = (ChangeNameDialogFragment) dialog("NPChangeNameDialogFragment");
		((EditText) dialog.getView().findViewById(R.id.np__dialog_changename_text)).setText("Ann");
		dialog.getView().findViewById(R.id.np__dialog_changename_button_positive).performClick();
		// The new name still reaches the server although the profile was reloading.
		await("the new name", () -> "Ann".equals(user().name));
	}

	@Test
	public void poweredByLogoOpensItsDialogWhoseConfirmClosesIt() throws Exception {
		// The disconnect launcher gives an open dashboard whose action bar has the logo.
		NextpeerActivity.launchDisconnect(app);
		openStarted();
		activity.findViewById(R.id.np__widget_dummy_action_bar_nextpeer_logo_image_view).performClick();
		Fragment poweredBy = dialog("NPUIPoweredByDialogFragment");
		poweredBy.getView().findViewById(R.id.np__powered_by_dialog_button_confirm).performClick();
		assertEquals(null, dialog("NPUIPoweredByDialogFragment"));
		// Confirm closes only the dialog, not the dashboard.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyInTheLobbyLeavesTheRoomAndReturnsToTheGame() throws Exception {
		Nextpeer.launch();
		openStarted();
		awaitScreen(RandomLoadingFragment.class);
		await("the room", () -> TournamentService.getInstance().getPlayerCount() == 1);
		// Back in the lobby finishes the dashboard, tells the game, and leaves the tournament
		// service inactive.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(game.calls.contains("returnToGame"));
		assertFalse(TournamentService.getInstance().isActive());
	}

	@Test
	public void aLobbyCoveredByAnotherAppAndShownAgainStillClosesAtTheGamesStart() throws Exception {
		Nextpeer.launch();
		openStarted();
		awaitScreen(RandomLoadingFragment.class);
		await("the room", () -> TournamentService.getInstance().getPlayerCount() == 1);
		// Background and foreground in one chain; the room must hold this device again before the
		// second player joins.
		controller.pause().stop().restart().start().resume();
		await("the room again", () -> TournamentService.getInstance().getPlayerCount() == 1);
		second = new SecondPlayer(server.room.getTcpPort(), "second-player");
		second.joinRoom("NPT_QUICK");
		await("the dashboard to close", () -> activity.isFinishing());
	}

	@Test
	public void homeKeyReturnsToTheGame() throws Exception {
		openHome();
		// userLeaving, the callback that leaving by the home key sends, finishes the dashboard and
		// returns to the game.
		controller.userLeaving();
		assertTrue(activity.isFinishing());
		assertTrue(game.calls.contains("returnToGame"));
	}

	@Test
	public void loginOfAnotherPackagesKeyShowsTheErrorAlertWhoseConfirmReturnsToTheGame() throws Exception {
		// The server now ties the game key to another package, so the login is refused with the
		// package-identifier message.
		server.web.gamePackages.put("dashboard-game", "com.example.other");
		Nextpeer.launch();
		openStarted();
		await("the alert", () -> dialog("NPUIAlertDialogFragment") != null);
		View alert = dialog("NPUIAlertDialogFragment").getView();
		// The alert's title carries an icon at its start.
		assertNotNull(((TextView) alert.findViewById(R.id.np__dialog_alert_title)).getCompoundDrawables()[0]);
		assertEquals(app.getString(R.string.np__error_message_package_identifier),
				((TextView) alert.findViewById(R.id.np__dialog_alert_description)).getText().toString());
		alert.findViewById(R.id.np__dialog_alert_button_confirm).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(game.calls.contains("returnToGame"));
	}

	@Test
	public void singleTopLaunchReachesTheOpenDashboard() throws Exception {
		openHome();
		NextpeerActivity.launchCustomizeDialog(app, ConnectionStage.FIRST_INTERACTION);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// With the dashboard already open, the launch sets FLAG_ACTIVITY_SINGLE_TOP, so Android
		// hands it to the open activity as a new intent, which newIntent does here.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		controller.newIntent(intent);
		awaitScreen(UserCustomizeFragment.class);
	}

	@Test
	public void lobbyRoomErrorDialogConfirmLeavesTheDashboard() throws Exception {
		// With the room server stopped, the lobby cannot join a room and shows the report dialog.
		server.room.stop();
		Nextpeer.launch();
		openStarted();
		awaitScreen(RandomLoadingFragment.class);
		await("the report dialog", () -> dialog("NPUIReportToSupportDialogFragment") != null);
		dialog("NPUIReportToSupportDialogFragment").getView().findViewById(R.id.np__dialog_question_button_confirm).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void randomResultsRoomErrorDialogConfirmReturnsToTheGame() throws Exception {
		playRandomGame("NPT_LAST");
		Nextpeer.reportControlledTournamentOverWithScore(77);
		await("the game's end", () -> game.calls.contains("end"));
		openStarted();
		TournamentResultsRandomFragment results = awaitScreen(TournamentResultsRandomFragment.class);
		await("the live ranks", () -> results.peerAdapter.getCount() == 2);
		// Dropping this device's room connection while the ranks are live brings up the report
		// dialog; its confirm returns to the game.
		server.room.dropConnection(AccountManager.getInstance().getUserId());
		await("the report dialog", () -> dialog("NPUIReportToSupportDialogFragment") != null);
		dialog("NPUIReportToSupportDialogFragment").getView().findViewById(R.id.np__dialog_question_button_confirm).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(game.calls.contains("returnToGame"));
	}

	@Test
	public void homeMenuChangesTheAvatarPickedInTheGridOnConfirm() throws Exception {
		await("the guest's profile", () -> ProfileManager.getInstance().getProfile() != null);
		// the game sets the avatar, which the next profile fetch sends
		Nextpeer.changeCurrentPlayerAvatarUrl(server.web.getBaseUrl() + "avatars/5.png");
		openHome();
		tapMenu(R.string.np__menu_action_change_avatar);
		ChangeAvatarDialogFragment dialog = (ChangeAvatarDialogFragment) dialog("NPUIChangeAvatarDialogFragment");
		GridView grid = (GridView) dialog.getView().findViewById(R.id.np__dialog_changeavatar_grid);
		await("the avatars", () -> grid.getAdapter() != null && grid.isEnabled());
		// Avatar 5 sits at position 4, so each position is one less than its avatar number;
		// tapping position 2 below picks avatars/3.png.
		assertEquals(4, ((ChangeAvatarDialogFragment.AvatarGridAdapter) grid.getAdapter()).getSelectedPosition());
		assertEquals(WebApiStub.AVATAR_COUNT, grid.getAdapter().getCount());
		tapRow(grid, 2);
		dialog.getView().findViewById(R.id.np__dialog_changeavatar_button_positive).performClick();
		await("the dialog to close", () -> dialog("NPUIChangeAvatarDialogFragment") == null);
		assertEquals(server.web.getBaseUrl() + "avatars/3.png", user().imageUrl);
		// The chosen URL is saved on the server and in the cached profile alike.
		assertEquals(user().imageUrl, ProfileManager.getInstance().getProfile().player.getImageUrl());
	}

	@Test
	public void homeMenuReportToSupportOpensAComposer() throws Exception {
		openHome();
		tapMenu(R.string.np__menu_action_report_to_support);
		Intent report = shadowOf(app).getNextStartedActivity();
		// Report to support starts an ACTION_SEND intent whose subject is the menu title and whose
		// text carries the user id, device model and package name.
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertEquals(app.getString(R.string.np__menu_action_report_to_support), report.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = report.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(AccountManager.getInstance().getUserId()));
		assertTrue(text.contains(Build.MODEL));
		assertTrue(text.contains(app.getPackageName()));
	}

	@Test
	public void homePlayWithFriendsOpensTheInviteScreen() throws Exception {
		HomeFragment home = openHome();
		home.getView().findViewById(R.id.np__home_play_with_fb_friends_tournament_button).performClick();
		// The play-with-friends button leads to the invite screen.
		awaitScreen(FriendsInviteFragment.class);
	}

	@Test
	public void aNewGuestsFirstStartOpensTheCustomizePageWhoseSocialSignInIsAnsweredAfterTheSignIn() throws Exception {
		await("the customize page's launch", () -> shadowOf(app).peekNextStartedActivity() != null);
		openStarted();
		assertEquals(ConnectionStage.INIT, awaitScreen(UserCustomizeFragment.class).displayLevel);
		WebDialog dialog = awaitWebDialog();
		// The link starts the social sign-in; the page gets its answer only after signIn answers
		// the activity started for it.
		tapPageLink(dialog, "socialSignIn");
		signIn();
		// The answer reaches the page as a javascript call with result 1 and network 1.
		await("the sign-in's answer", () -> shadowOf(dialog.webView).getLastLoadedUrl().contains("npOnMessage(\"socialSignIn\", {\"result\":1,\"network\":1})"));
	}

	@Test
	public void randomResultsPromptsToPlayWithFriendsThenForTheNameOnDecline() throws Exception {
		openRandomResults();
		await("the prompt", () -> dialog("NPUITryToPlayWithFBFriendsDialogFragment") != null);
		// Declining the friends prompt dismisses it and leads straight to the name prompt.
		dialog("NPUITryToPlayWithFBFriendsDialogFragment").getView().findViewById(R.id.np__dialog__try_play_with_fb_friends_negative).performClick();
		assertEquals(null, dialog("NPUITryToPlayWithFBFriendsDialogFragment"));
		assertNotNull(dialog("NPChangeNameDialogFragment"));
	}

	@Test
	public void disconnectScreenConfirmReturnsToTheGame() throws Exception {
		NextpeerActivity.launchDisconnect(app);
		openStarted();
		awaitScreen(TournamentDisconnectFragment.class);
		// The disconnect screen opens with the report dialog already shown; its confirm finishes
		// the dashboard and returns to the game.
		ReportToSupportDialog report = (ReportToSupportDialog) dialog("NPUIReportToSupportDialogFragment");
		report.getView().findViewById(R.id.np__dialog_question_button_confirm).performClick();
		await("the dashboard to close", () -> activity.isFinishing());
		assertTrue(game.calls.contains("returnToGame"));
	}
}
