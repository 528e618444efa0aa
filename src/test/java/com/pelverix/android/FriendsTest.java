package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static com.pelverix.android.TestHost.createMatch;
import static com.pelverix.android.TestHost.forgetSingletons;
import static com.pelverix.android.TestHost.listener;
import static com.pelverix.android.TestHost.socialAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.facebook.Session;
import com.pelverix.stubs.GameServer;
import com.pelverix.stubs.WebApiStub;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The friends jobs from the dashboard (NextpeerActivity and its RootFragmentHost), with the
 * social sign-in stand-in and the game's server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	static final String GAME_KEY = "friends-game";
	static GameServer server;

	ActivityController<NextpeerActivity> dashboard;
	NextpeerActivity activity;
	/**
	 * The activity's private controller field, read by reflection in open; all navigation in the
	 * tests goes through it.
	 */
	RootFragmentHost host;

	/** A new process each test: its own servers and singletons, so no answer of the last test's lands here. */
	@Before
	public void openDashboard() throws Exception {
		server = GameServer.start();
		forgetSingletons();
		Nextpeer.initialize(RuntimeEnvironment.getApplication(), GAME_KEY, listener());
		Nextpeer.onStart();
		open(null);
	}

	/** Opens the dashboard (with the launch's intent, if any) and waits for its first screen after the profile. */
	void open(Intent launch) throws Exception {
		// A dashboard from an earlier open is torn down first, so at most one NextpeerActivity is
		// alive and host always belongs to the current activity.
		if (dashboard != null) {
			dashboard.pause().stop().destroy();
		}
		// setup() runs the activity through create, start and resume; launch may be null for a
		// plain launch.
		dashboard = Robolectric.buildActivity(NextpeerActivity.class, launch).setup();
		activity = dashboard.get();
		// The host is not exposed by NextpeerActivity, so the test reads the private field;
		// renaming that field breaks every test here.
		Field field = NextpeerActivity.class.getDeclaredField("controller");
		field.setAccessible(true);
		host = (RootFragmentHost) field.get(activity);
		// Ready means the guest has credentials and the root is a real screen, not null and not
		// the UserLoadingFragment shown while the profile loads.
		await("the guest's profile", () -> !AccountManager.getInstance().hasNoCredentials()
				&& !(host.getRootFragment() instanceof UserLoadingFragment) && host.getRootFragment() != null);
	}

	@After
	public void leave() throws Exception {
		// A started match finishes the activity, and destroying a finishing controller again is
		// avoided.
		if (!activity.isFinishing()) {
			dashboard.pause().stop().destroy();
		}
		// Passing null as the second player leaves only the server to stop.
		TestHost.stopGame(server, null);
	}

	/** A friend who plays: another social user of the sign-in stand-in. Returns its user id. */
	static String friend(String socialId) throws Exception {
		return socialAccount(GAME_KEY, socialId)[0];
	}

	<T extends Fragment> T root(Class<T> type) {
		// Waits for both the type and the resumed state, since a root fragment can be set before
		// its view exists; the cast below relies on that.
		await("the " + type.getSimpleName(), () -> type.isInstance(host.getRootFragment()) && host.getRootFragment().isResumed());
		return type.cast(host.getRootFragment());
	}

	/** Home's play-with-friends, signed in through the stand-in; returns the invite screen with the friends loaded. */
	FriendsInviteFragment signInAndListFriends() {
		host.onPlayWithFriendsClicked();
		FriendsInviteFragment invite = root(FriendsInviteFragment.class);
		TestHost.answerSignIn(activity, null, null);
		// The friends list arrives asynchronously after sign-in, so the fragment's state is polled
		// until FetchedFriends.
		await("the friends", () -> invite.state == FriendsInviteFragment.FriendsState.FetchedFriends);
		return invite;
	}

	/**
	 * Finds a friend's row by matching the adapter item's id and builds its view through getView,
	 * so callers can click buttons without the list being laid out; throwing when absent makes a
	 * bare call an assertion that the friend is listed.
	 */
	static View rowOf(FriendsInviteFragment invite, String userId) {
		ListView list = (ListView) invite.getView().findViewById(R.id.np__invite_fb_friends_picker_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FriendsService.FriendEntry) list.getAdapter().getItem(i)).id.equals(userId)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row for " + userId);
	}

	static WebApiStub.User user() {
		return server.web.users.get(AccountManager.getInstance().getUserId());
	}

	@Test
	public void signingInFromHomeMakesASocialAccountStartsPushAndListsTheFriendsWhoPlay() throws Exception {
		// The friend is created before sign-in so the first friends fetch already includes it.
		String friendId = friend("20001");

		FriendsInviteFragment invite = signInAndListFriends();

		assertEquals(AccountManager.AccountType.UserAccountTypeFacebook, AccountManager.getInstance().getAccountType());
		assertEquals("10001", AccountManager.getInstance().getFacebookUserId());
		assertEquals("10001", user().socialId);
		// The push service start is queued on the application's shadow rather than run, so the
		// test reads the next started service's component.
		Intent push = shadowOf((Application) Nextpeer.getInstance().getContext()).getNextStartedService();
		assertEquals(NextpeerPushService.class.getName(), push.getComponent().getClassName());
		assertTrue(invite.activeAdapter.getCount() >= 1);
		rowOf(invite, friendId);
		// The filter container is only checked after friends are fetched, where the test expects
		// it shown.
		assertEquals(View.VISIBLE, invite.getView().findViewById(R.id.np__invite_fb_friends_filter_container).getVisibility());
	}

	@Test
	public void aCancelledSignInLeavesTheInviteScreenAndARefusedOneShowsAnErrorThatLeavesOnConfirm() throws Exception {
		host.onPlayWithFriendsClicked();
		root(FriendsInviteFragment.class);
		// A cancelled result must return to the previous screen and keep the guest account
		// untouched.
		TestHost.answerSignIn(activity, Activity.RESULT_CANCELED, null);
		await("the invite screen to close", () -> !(host.getRootFragment() instanceof FriendsInviteFragment));
		assertEquals(AccountManager.AccountType.UserAccountTypeGuest, AccountManager.getInstance().getAccountType());

		host.onPlayWithFriendsClicked();
		FriendsInviteFragment invite = root(FriendsInviteFragment.class);
		// A token the servers do not accept for the user.
		TestHost.answerSignIn(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "sct.99999.00")
				.putExtra("expires", System.currentTimeMillis() + 60000).putExtra("user_id", "10001"));
		// The refusal surfaces as the report-to-support dialog found by its tag, so the test waits
		// for that fragment.
		await("the error", () -> invite.getFragmentManager().findFragmentByTag("NPUIReportToSupportDialogFragment") != null);
		assertEquals(FriendsInviteFragment.FriendsState.LoginFailed, invite.state);
		// A fresh Session read from the same context shows whether a session was persisted; it
		// must stay closed after the refusal.
		assertFalse(new Session(Nextpeer.getInstance().getContext()).isOpened());
		ReportToSupportDialog dialog = (ReportToSupportDialog) invite.getFragmentManager().findFragmentByTag("NPUIReportToSupportDialogFragment");
		// Confirming the error dialog is what closes the invite screen, checked by the await that
		// follows.
		dialog.getDialog().findViewById(R.id.np__dialog_question_button_confirm).performClick();
		await("the invite screen to close", () -> !(host.getRootFragment() instanceof FriendsInviteFragment));
	}

	@Test
	public void signingInFromTheRandomResultsMenuOpensTheFriendsInvite() throws Exception {
		String friendId = friend("20006");
		// The tournament type placed in TransientStore picks the random results screen when the
		// results activity opens.
		TransientStore.put("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
		NextpeerActivity.launchResults(RuntimeEnvironment.getApplication());
		// launchResults only queues an activity start; open rebuilds the dashboard from that
		// queued intent.
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		TournamentResultsRandomFragment results = root(TournamentResultsRandomFragment.class);

		// This menu selection asks for a sign-in, which the next line answers; the invite screen
		// is then expected to open with the friends loaded.
		new RandomResultsMenuListener(results, new ArrayList<Object>()).onMenuItemSelected(0, 3);
		TestHost.answerSignIn(activity, null, null);

		FriendsInviteFragment invite = root(FriendsInviteFragment.class);
		await("the friends", () -> invite.state == FriendsInviteFragment.FriendsState.FetchedFriends);
		rowOf(invite, friendId);
		assertEquals(AccountManager.AccountType.UserAccountTypeFacebook, AccountManager.getInstance().getAccountType());
	}

	@Test
	public void theInviteScreenKeptThroughARecreatedDashboardBuildsItsListAndButtonsOnTheNewOne() throws Exception {
		FriendsInviteFragment invite = signInAndListFriends();
		// recreate destroys the activity and builds a new one, so activity is refreshed and the
		// same fragment instance is expected to reattach to it.
		dashboard.recreate();
		activity = dashboard.get();
		await("the invite screen again", () -> invite.getActivity() == activity && invite.isResumed());
		// Both the adapter and the action bar's refresh button must be built on the new activity,
		// not on the destroyed one.
		assertSame(activity, invite.activeAdapter.getContext());
		// The refresh button is found as the ImageButton inside the dummy action bar.
		View refresh = TestHost.find(activity.findViewById(R.id.np__widget_dummy_action_bar), v -> v instanceof ImageButton);
		assertSame(activity, refresh.getContext());
	}

	@Test
	public void aFailedFriendsFetchShowsAnError() throws Exception {
		FriendsInviteFragment invite = signInAndListFriends();
		// Clearing the social id on the server makes the next friends fetch fail.
		user().socialId = null;

		// Clicking the view wired to the refresh listener starts a new fetch.
		find(FriendsInviteRefreshClickListener.class).performClick();

		await("the error", () -> invite.getFragmentManager().findFragmentByTag("NPUIReportToSupportDialogFragment") != null);
		// The social id is put back once the error has shown.
		user().socialId = "10001";
	}

	@Test
	public void invitingFriendsCreatesTheMatchWhoseLobbyShowsTheFriendOnlineAndWhoseEndShowsThePlayedScores() throws Exception {
		String friendId = friend("20002");
		String absentId = friend("20007");
		// A two-second tournament lets the match end within the test.
		server.room.tournamentSeconds = 2;
		FriendsInviteFragment invite = signInAndListFriends();

		rowOf(invite, friendId).findViewById(R.id.np__invite_active_fb_friends_item_add_button).performClick();
		// The absent friend is invited but never joins, which gives the third, unscored row at the
		// end.
		rowOf(invite, absentId).findViewById(R.id.np__invite_active_fb_friends_item_add_button).performClick();
		assertTrue(invite.selectedFriends.containsKey(friendId));
		// The invite button is found through its click listener type rather than a view id.
		find(InviteClickListener.class).performClick();

		FriendsLoadingFragment lobby = root(FriendsLoadingFragment.class);
		// The match id the invite flow stores in TransientStore locates the match on the server.
		WebApiStub.Match match = server.web.matches.get(TransientStore.get("EXTRA_INFO_KEY_MATCH_ID"));
		assertTrue(match.players.containsKey(friendId));
		assertTrue(match.players.containsKey(AccountManager.getInstance().getUserId()));
		await("play now", () -> lobby.playNowButton.getVisibility() == View.VISIBLE);

		// The friend joins the match from a second client on the room's TCP port; it is closed in
		// finally even when an await fails.
		SecondPlayer second = new SecondPlayer(server.room.getTcpPort(), friendId);
		try {
			second.joinMatch(match.id);
			await("the friend online", () -> lobby.onlinePeerIds.contains(friendId));
			// With one friend online the lobby uses the singular loading title.
			assertEquals(activity.getString(R.string.np__tournament_loading_friends_loading_bar_title_one), lobby.loadingTitle.getText().toString());

			lobby.playNowButton.performClick();
			// Play now starts the match by finishing the dashboard, so a finishing activity marks
			// the start.
			await("the match to start", () -> activity.isFinishing());
			Nextpeer.reportScoreForCurrentTournament(10);
			// The friend's score is sent first as non-final so the tournament can run to its end,
			// then sent again as final after it ends.
			second.score(33, false);
			await("the match's end", () -> Nextpeer.getInstance().tournamentEnded);
			second.score(33, true);
			// Two scores means both played scores reached the server; the absent friend adds none.
			await("the played scores", () -> match.scores.size() == 2);
		} finally {
			second.close();
		}
		// The match's end starts the results activity, which open takes from the queued intent.
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ListView players = (ListView) root(TournamentResultsFriendsFragment.class).getView().findViewById(R.id.np__tournament_results_friends_list_peers);
		// Rows are expected in score order, 33 then 10, with the absent friend last and showing
		// the unknown-score text.
		assertEquals("33", scoreText(players, 0));
		assertEquals("10", scoreText(players, 1));
		assertEquals(activity.getString(R.string.np__tournament_results_friends_score_unknown), scoreText(players, 2));
	}

	@Test
	public void aPushedMatchShowsItsResultsAndTimeLeftAndPlayOpensItsLobbyWhichStillHearsTheRoomAfterAStop() throws Exception {
		signInAndListFriends();
		// The creator is a third social user; the match includes the device's user and another
		// friend, 20008.
		String[] creator = socialAccount(GAME_KEY, "20003");
		int matchId = createMatch(GAME_KEY, creator, AccountManager.getInstance().getUserId() + "," + friend("20008"));
		// the creator plays the match first, on its own device
		SecondPlayer second = new SecondPlayer(server.room.getTcpPort(), creator[0]);
		try {
			second.joinMatch(matchId);
			// The creator presses play now and posts a final 33 on its own connection, as another
			// device would.
			second.event(TablerEvent.kNPTablerEventPlayNow.getCode(), null);
			second.score(33, true);
			// The await confirms the creator's score reached the server before the device opens
			// the match.
			await("the creator's score", () -> server.web.matches.get(matchId).scores.size() == 1);
		} finally {
			second.close();
		}

		// Opening the match as a pushed request shows its results screen before any play.
		host.onMatchRequested(matchId);

		TournamentResultsFriendsFragment results = root(TournamentResultsFriendsFragment.class);
		ListView players = (ListView) results.getView().findViewById(R.id.np__tournament_results_friends_list_peers);
		// Three rows: the creator's 33 first, then the device's user and the other friend, who
		// have not played.
		assertEquals(3, players.getAdapter().getCount());
		assertEquals("33", scoreText(players, 0));
		assertEquals(activity.getString(R.string.np__tournament_results_friends_score_unknown), scoreText(players, 1));
		assertEquals(activity.getString(R.string.np__tournament_results_friends_score_unknown), scoreText(players, 2));
		TextView hours = (TextView) results.getView().findViewById(R.id.np__tournament_results_friends_time_left_hours_text);
		// Polled rather than asserted, as the time-left text is checked only once it reads 23.
		await("the time left", () -> "23".equals(hours.getText().toString()));
		TextView play = (TextView) results.getView().findViewById(R.id.np__tournament_results_friends_active_bar_button_replay);
		assertEquals(activity.getString(R.string.np__tournament_results_replay_bar_button_play), play.getText().toString());

		play.performClick();
		FriendsLoadingFragment lobby = root(FriendsLoadingFragment.class);
		// Play stores the requested match id so the lobby works on that match.
		assertEquals(Integer.valueOf(matchId), TransientStore.get("EXTRA_INFO_KEY_MATCH_ID"));

		// another app covers the dashboard, then the user comes back: the lobby still hears the room
		dashboard.pause().stop().restart().start().resume();
		// A new connection from the creator after the return must still be seen by the lobby.
		second = new SecondPlayer(server.room.getTcpPort(), creator[0]);
		try {
			second.joinMatch(matchId);
			await("the creator online", () -> lobby.onlinePeerIds.contains(creator[0]));
		} finally {
			second.close();
		}
	}

	@Test
	public void forfeitingAnOpenMatchAndArchivingAPastOneTellTheServer() throws Exception {
		signInAndListFriends();
		String[] friend = socialAccount(GAME_KEY, "20004");
		int open = createMatch(GAME_KEY, friend, AccountManager.getInstance().getUserId());
		// A match length of 0 seconds makes the second match already past; the length is then set
		// back for later matches.
		server.web.matchSeconds = 0;
		int past = createMatch(GAME_KEY, friend, AccountManager.getInstance().getUserId());
		server.web.matchSeconds = 24 * 3600;
		String me = AccountManager.getInstance().getUserId();

		host.onMatchRequested(open);
		TournamentResultsFriendsFragment results = root(TournamentResultsFriendsFragment.class);
		// A selection from the friends results menu forfeits the open match; the await reads the
		// player's state on the server.
		new FriendsResultsMenuListener(results, new ArrayList<Object>()).onMenuItemSelected(0, 3);
		await("the forfeit", () -> server.web.matches.get(open).players.get(me) == 5);
		// After the forfeit the dashboard goes back to the home screen.
		root(HomeFragment.class);

		host.onMatchRequested(past);
		TournamentResultsFriendsFragment pastResults = root(TournamentResultsFriendsFragment.class);
		// A past match opens its results as inactive, which shows the archive button.
		assertFalse(pastResults.isActive);
		pastResults.getView().findViewById(R.id.np__tournament_results_friends_past_button_archive).performClick();
		await("the archive", () -> server.web.matches.get(past).players.get(me) == 7);
	}

	@Test
	public void currentMatchesListOngoingAndPastMatchesAfterARefreshAndTheirResultsShowAgainWhileTheProfileLoads() throws Exception {
		signInAndListFriends();
		String[] friend = socialAccount(GAME_KEY, "20005");
		// The list is opened before the matches exist, so it only shows them after a refresh.
		host.onCurrentMatchesClicked();
		CurrentMatchesFragment current = root(CurrentMatchesFragment.class);
		ListView list = (ListView) current.getView().findViewById(R.id.np__current_matches_list_view);
		int open = createMatch(GAME_KEY, friend, AccountManager.getInstance().getUserId());
		server.web.matchSeconds = 0;
		createMatch(GAME_KEY, friend, AccountManager.getInstance().getUserId());
		server.web.matchSeconds = 24 * 3600;

		find(CurrentMatchesRefreshClickListener.class).performClick();
		// The ongoing filter shows one match, the open one, once the refreshed adapter is set.
		await("the ongoing match", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(open, ((TournamentMatch) list.getAdapter().getItem(0)).matchId);
		// The past filter swaps the adapter's contents without another fetch, so its count is
		// asserted at once.
		find(FilterPastClickListener.class).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeExpired, ((TournamentMatch) list.getAdapter().getItem(0)).getStatus());

		find(FilterOngoingClickListener.class).performClick();
		// performItemClick on a view built by the adapter opens that match's results.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(open, root(TournamentResultsFriendsFragment.class).match.matchId);

		// back to the results while the profile is fetched again: they rebuild their view
		host.onCurrentMatchesClicked();
		root(CurrentMatchesFragment.class);
		// A forced profile fetch puts the dashboard back into loading while the back press returns
		// to the results, which must rebuild their view.
		ProfileManager.getInstance().fetchProfile(true);
		activity.onBackPressed();
		assertEquals(open, root(TournamentResultsFriendsFragment.class).match.matchId);
	}

	@Test
	public void loggingOutFromTheMenuForgetsTheSocialAccount() throws Exception {
		signInAndListFriends();
		// The server token before logout, compared at the end with the token the server holds for
		// the same social id.
		String token = user().token;
		// Reopening the dashboard puts the home screen at the root, where the logout menu lives.
		open(null);
		HomeFragment home = root(HomeFragment.class);

		new MenuItemListener(home).onMenuItemSelected(0, 3);
		// Idling the main looper lets the question dialog be added before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		QuestionAlertDialogFragment question = (QuestionAlertDialogFragment) home.getFragmentManager().findFragmentByTag("NPUIQuestionAlertDialogFragment");
		question.getDialog().findViewById(R.id.np__dialog_question_button_positive).performClick();

		// Logout ends as a guest with fresh credentials, so both conditions are awaited together.
		await("a guest again", () -> AccountManager.getInstance().getAccountType() == AccountManager.AccountType.UserAccountTypeGuest
				&& !AccountManager.getInstance().hasNoCredentials());
		assertNull(FriendsService.getInstance().getFriends());
		assertFalse(new Session(Nextpeer.getInstance().getContext()).isOpened());
		// The server's user for social id 10001 must no longer carry the token the device held.
		assertFalse(token.equals(server.web.users.values().stream().filter(u -> "10001".equals(u.socialId)).findFirst().get().token));
	}

	/** The score that the row of the results' player list shows. */
	static String scoreText(ListView list, int position) {
		// Builds the row through the adapter so the list needs no layout.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.np__tournament_results_friends_peer_text_score)).getText().toString();
	}

	/** The view on screen whose click listener is of the given type. */
	View find(Class<? extends View.OnClickListener> listener) {
		// Searches the whole window's view tree and matches on the listener type through the
		// view's shadow; throws when no view has such a listener.
		View found = TestHost.find(activity.getWindow().getDecorView(), v -> listener.isInstance(shadowOf(v).getOnClickListener()));
		if (found == null) {
			throw new AssertionError("no view clicks to " + listener.getSimpleName());
		}
		return found;
	}
}
