/*
 * Checks the web API client against the web side of a local GameServer. Each test starts a server,
 * forgets singletons and initializes the library with a fixed game key, then sends requests and
 * polls with TestHost.await. Requests report through Recorder, whose done turns true on the first
 * success, failure or reauthentication; profile fetches report through FetchListener. Assertions
 * check both sides: the client's ProfileManager, AccountManager, LocalUserPrefs and
 * SharedPreferences, and the users, matches and reports the server recorded. tearDown stops the
 * server and forgets singletons again, so no account or profile carries over to the next test.
 */
package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static com.pelverix.android.TestHost.forgetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.stubs.GameServer;
import com.pelverix.stubs.WebApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The web API jobs, from the classes the dashboard calls to the web API stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {

    /**
     * Passed to initialize, and used as the key in the server's game-to-package map by the
     * mismatched-bundle test.
     */
    static final String GAME_KEY = "web-test-game";

    private GameServer server;
    private Context app;

    /** Records what a request reported. */
    static final class Recorder extends ApiCallback {
        String response;
        /**
         * Counted rather than flagged, so a test can check that exactly one failure was reported.
         */
        int failures;
        ErrorType errorType;
        boolean reauthenticate;

        @Override
        public void onSuccess(String response) {
            this.response = response;
        }

        @Override
        public void onFailure(Throwable error, ErrorType errorType) {
            this.failures++;
            this.errorType = errorType;
        }

        @Override
        public void onReauthenticate() {
            this.reauthenticate = true;
        }

        boolean done() {
            return response != null || failures > 0 || reauthenticate;
        }

        /**
         * Parses the success body; it needs a response, so call it only after a success.
         */
        JsonObject json() {
            return JsonParser.parseString(response).getAsJsonObject();
        }
    }

    /** Records the outcome of a profile fetch. */
    static final class FetchListener implements ProfileUpdater.ProfileFetchListener {
        int successes;
        int failures;
        ApiCallback.ErrorType error;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure(ApiCallback.ErrorType error) {
            failures++;
            this.error = error;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        app = RuntimeEnvironment.getApplication();
        // Forgotten before initialize so each test starts with no account or profile left from
        // earlier.
        forgetSingletons();
        Nextpeer.initialize(app, GAME_KEY, TestHost.listener());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        forgetSingletons();
    }

    /** Lets late callbacks arrive, so that a test can check that none does. */
    static void settle() {
        // Always waits about 500 ms: the condition turns true only after the deadline passes,
        // which gives stray callbacks time to arrive.
        long end = System.currentTimeMillis() + 500;
        await("late callbacks", () -> System.currentTimeMillis() > end);
    }

    /** Starts the library as the host does and waits for the guest's profile. */
    private UserProfile startAndSignIn() {
        // onStart signs in the way the host does; the profile is non-null only once sign-in and
        // the fetch have finished.
        Nextpeer.onStart();
        await("the answer", () -> ProfileManager.getInstance().getProfile() != null);
        return ProfileManager.getInstance().getProfile();
    }

    private UserProfile refetch() {
        FetchListener listener = new FetchListener();
        ProfileUpdater updater = new ProfileUpdater();
        updater.setListener(listener);
        // Waits for either outcome, then asserts exactly one success, so a failed fetch fails the
        // test here rather than returning an old profile.
        updater.fetchProfile(true);
        await("the answer", () -> listener.successes + listener.failures > 0);
        assertEquals(1, listener.successes);
        return ProfileManager.getInstance().getProfile();
    }

    /**
     * Hands a new Recorder to the request and blocks until it reports success, failure or
     * reauthentication.
     */
    private Recorder call(java.util.function.Consumer<Recorder> request) {
        Recorder recorder = new Recorder();
        request.accept(recorder);
        await("the answer", recorder::done);
        return recorder;
    }

    private WebApiStub.User serverUser() {
        // Looks up the server's record for whatever user the client is signed in as now.
        return server.web.users.get(AccountManager.getInstance().getUserId());
    }

    @Test
    public void firstStartRegistersAGuestLoadsTheProfileAndKeepsTheCredentialsEncrypted() throws Exception {
        server.web.addTournament("NPT_FOUR", "Four Players", 1, 60, 4);
        UserProfile profile = startAndSignIn();
        // The last argument to addTournament comes back as the tournament's limit in the fetched
        // profile.
        assertEquals(4, profile.getTournament("NPT_FOUR").getLimit());

        assertEquals(1, server.web.users.size());
        WebApiStub.User user = server.web.users.values().iterator().next();
        assertEquals(user.uuid, profile.player.userId);
        assertEquals(user.name, profile.player.getName());
        assertEquals("NPT_QUICK", profile.getTournaments().get(0).getPublicId());
        // the push service reads the game id and key that the profile fetch stored
        assertEquals(1, LocalUserPrefs.getGameId());
        assertEquals(user.psk, LocalUserPrefs.getPsk());
        // The user id key is present, yet neither the uuid nor the token appears in plain text
        // anywhere among the stored values.
        SharedPreferences prefs = app.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
        assertNotNull(prefs.getString("npUserId", null));
        assertFalse(prefs.getAll().toString().contains(user.uuid));
        assertFalse(prefs.getAll().toString().contains(user.token));

        // a new process reads the stored credentials and registers no one new
        TestHost.forget(AccountManager.class);
        // Only AccountManager is forgotten, so init must rebuild it from the stored preferences.
        AccountManager.init();
        assertEquals(user.uuid, AccountManager.getInstance().getUserId());
        assertEquals(user.token, AccountManager.getInstance().getSessionToken());
        // The refetch uses the restored credentials, so it returns the same user and the server
        // still has one user.
        assertEquals(user.uuid, refetch().player.userId);
        assertEquals(1, server.web.users.size());
    }

    @Test
    public void changeNameIsStoredAndServedByTheNextProfile() {
        startAndSignIn();
        Recorder result = call(r -> WebServiceClient.getInstance().updateDetails("Alice", r));
        assertNotNull(result.response);
        assertEquals("Alice", serverUser().name);
        assertEquals("Alice", refetch().player.getName());
    }

    @Test
    public void changeAvatarListsTheAvatarsThenSetsOne() {
        startAndSignIn();
        Recorder list = call(r -> WebServiceClient.getInstance().listAvatars(r));
        assertEquals(WebApiStub.AVATAR_COUNT, list.json().getAsJsonArray("avatars").size());
        // The third avatar (index 2) is chosen; after setting it, the profile's image URL matches
        // it and the list reports 2 as selectedAvatar.
        JsonObject third = list.json().getAsJsonArray("avatars").get(2).getAsJsonObject();

        Recorder set = call(r -> WebServiceClient.getInstance().setAvatar(third.get("id").getAsInt(), third.get("type").getAsInt(), r));
        assertNotNull(set.response);
        assertEquals(third.get("url").getAsString(), refetch().player.getImageUrl());
        // the list marks the chosen avatar by its position
        assertEquals(2, call(r -> WebServiceClient.getInstance().listAvatars(r)).json().get("selectedAvatar").getAsInt());
    }

    @Test
    public void signOutEndsTheSession() {
        startAndSignIn();
        assertNotNull(call(r -> WebServiceClient.getInstance().signOut(r)).response);
        // After sign-out, the next authenticated call asks for reauthentication instead of
        // succeeding.
        assertTrue(call(r -> WebServiceClient.getInstance().openDashboard(r)).reauthenticate);
    }

    @Test
    public void whenTheServerAsksToSignInAgainTheFetchRegistersAgainAndLoadsTheProfile() {
        String first = startAndSignIn().player.userId;
        // Once the server expires the session, the refetch registers a new guest. The user id
        // changes, the client stores it, and the server now holds two users.
        server.web.expireSession(first);

        UserProfile profile = refetch();
        assertNotEquals(first, profile.player.userId);
        assertEquals(AccountManager.getInstance().getUserId(), profile.player.userId);
        assertEquals(2, server.web.users.size());
    }

    @Test
    public void createMatchWithAFriendThenForfeitAndArchive() {
        // The first guest becomes the friend. Logging out makes the refetch register a second
        // guest, who creates the matches.
        String friend = startAndSignIn().player.userId;
        AccountManager.getInstance().logout();
        UserProfile profile = refetch();
        Tournament tournament = profile.getTournaments().get(0);

        int[] ids = new int[2];
        // Two matches are created with the friend, and each gets a non-zero id.
        for (int i = 0; i < 2; i++) {
            Recorder created = call(r -> WebServiceClient.getInstance().createMatch(Collections.singleton(friend), tournament, r));
            ids[i] = created.json().get("matchId").getAsInt();
            assertTrue(ids[i] != 0);
        }
        profile = refetch();
        assertEquals(2, profile.currentMatches.size());
        TournamentMatch match = profile.getMatchById(ids[0]);
        assertEquals(tournament.getPublicId(), match.tournamentId);
        assertEquals(2, match.players.size());

        // Each match is looked up in the current profile, because refetch replaced the one held in
        // the local variable.
        assertNotNull(call(r -> WebServiceClient.getInstance().forfeitMatch(ProfileManager.getInstance().getProfile().getMatchById(ids[0]), r)).response);
        assertNotNull(call(r -> WebServiceClient.getInstance().archiveMatch(ProfileManager.getInstance().getProfile().getMatchById(ids[1]), r)).response);
        // After one forfeit and one archive, this user has no current matches.
        assertTrue(refetch().currentMatches.isEmpty());
        // the friend still has both matches
        assertEquals(2, server.web.matches.values().stream().filter(m -> m.players.get(friend) == 2).count());
    }

    @Test
    public void launchReportIsSent() {
        startAndSignIn();
        // Runs the reporter on the task executor; the server records one launch report under the
        // signed-in user's id.
        TaskExecutor.execute(new LaunchDashboardReporter(null));
        await("the answer", () -> server.web.launchReports.size() == 1);
        assertEquals(AccountManager.getInstance().getUserId(), server.web.launchReports.get(0));
    }

    @Test
    public void socialTokenUpdateReachesTheServer() {
        startAndSignIn();
        // Both the token and its expiry string reach the server's record for the user.
        AccountManager.getInstance().updateSocialToken("sct.renewed", "2030-01-01");
        await("the answer", () -> "sct.renewed".equals(serverUser().socialToken));
        assertEquals("2030-01-01", serverUser().socialTokenExpiry);
    }

    @Test
    public void aFailedRequestReportsOneFailure() {
        startAndSignIn();
        // A blank name is refused and reported as one General failure; settle makes sure no second
        // failure or a success arrives afterwards.
        Recorder refused = call(r -> WebServiceClient.getInstance().updateDetails(" ", r));
        settle();
        assertEquals(1, refused.failures);
        assertEquals(ApiCallback.ErrorType.General, refused.errorType);
        assertNull(refused.response);

        // without a network the request fails at once and is not sent
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network known to the ConnectivityManager as disconnected.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Recorder offline = call(r -> WebServiceClient.getInstance().updateDetails("Bob", r));
        settle();
        assertEquals(1, offline.failures);
        assertNull(offline.response);
        // The server's name is unchanged, so the offline request was never sent.
        assertNotEquals("Bob", serverUser().name);
    }

    @Test
    public void aGameKeyOfAnotherPackageFailsTheSignInWithMismatchedBundle() {
        // Mapping the game key to another package makes sign-in fail with
        // MismatchedBundleIdentifier and leaves the account without credentials.
        server.web.gamePackages.put(GAME_KEY, "com.other.game");
        Nextpeer.onStart();
        FetchListener listener = new FetchListener();
        ProfileUpdater updater = new ProfileUpdater();
        updater.setListener(listener);
        updater.fetchProfile();
        await("the answer", () -> listener.failures > 0);
        assertEquals(ApiCallback.ErrorType.MismatchedBundleIdentifier, listener.error);
        assertTrue(AccountManager.getInstance().hasNoCredentials());
    }
}
