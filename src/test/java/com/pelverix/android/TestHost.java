package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.android.facebook.LoginActivity;
import com.pelverix.stubs.GameServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the tests share: waiting while the main looper runs, and starting the library as a new process would. */
final class TestHost {

	/** Runs the main looper until the condition holds; fails after 20 s. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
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

	/** The library's singletons outlive a test under Robolectric: forget them. */
	static void forgetSingletons() throws Exception {
		forget(Nextpeer.class, WebServiceClient.class, AccountManager.class, ProfileManager.class, TournamentService.class,
				FriendsService.class, InGameNotifier.class, InitSettingsLoader.class);
		TransientStore.clear();
		com.pelverix.android.facebook.Session.setActiveSession(null);
	}

	/** Starts the library as a new process of the game does, and waits for its first profile. */
	static void startLibrary(String gameKey, NextpeerListener listener) throws Exception {
		forgetSingletons();
		Nextpeer.initialize(RuntimeEnvironment.getApplication(), gameKey, listener);
		Nextpeer.onStart();
		await("a profile", () -> ProfileManager.getInstance().getProfile() != null);
	}

	/** Ends a test's game as its process would end: the room left, the second player and the servers stopped. */
	static void stopGame(GameServer server, SecondPlayer second) throws Exception {
		TournamentService.getInstance().abortConnecting(true);
		if (second != null) {
			second.close();
		}
		server.stop();
		forgetSingletons();
	}

	/** Forgets the singleton of each class. */
	static void forget(Class<?>... types) throws Exception {
		for (Class<?> type : types) {
			Field field = type.getDeclaredField(type == InitSettingsLoader.class ? "sInstance" : "instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** The first view of the tree, depth first, that matches; null when none does. */
	static View find(View view, Predicate<View> matches) {
		if (matches.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A game that ignores every call. */
	static NextpeerListener listener() {
		return new NextpeerListener() {
			@Override
			public void onTournamentStart(NextpeerTournamentStartData startData) {
			}

			@Override
			public void onTournamentEnd(NextpeerTournamentEndData endData) {
			}
		};
	}

	/** Posts a form to the web API stand-in, as another device of the game does; returns the answer's data. */
	static JsonObject post(String gameKey, String action, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder("productKey=" + gameKey);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(SdkConstants.getBaseUrl() + action).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			assertEquals(0, answer.get("status").getAsInt());
			return answer.getAsJsonObject("data");
		}
	}

	/** The friend ({user id, session token}) invites the user to a match of the quick tournament; returns its id. */
	static int createMatch(String gameKey, String[] friend, String invitee) throws Exception {
		return post(gameKey, "creatematch", "userId", friend[0], "sessionToken", friend[1], "tournament", "NPT_QUICK", "matchLimit", "0",
				"invitees", invitee).get("matchId").getAsInt();
	}

	/** The sign-in activity the screen started; answers it with the given result, or as the user signing in when null. */
	static void answerSignIn(Activity activity, Integer resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(activity);
		await("the sign-in activity", () -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		if (resultCode == null) {
			Activity login = Robolectric.buildActivity(LoginActivity.class, started.intent).create().get();
			resultCode = shadowOf(login).getResultCode();
			data = shadowOf(login).getResultIntent();
		}
		shadow.receiveResult(started.intent, resultCode, data);
	}

	/** A social account of the sign-in stand-in: {user id, session token}. */
	static String[] socialAccount(String gameKey, String socialId) throws Exception {
		JsonObject data = post(gameKey, "register", "socialId", socialId, "socialToken", "sct." + socialId + ".00");
		return new String[] { data.get("userUuid").getAsString(), data.get("sessionToken").getAsString() };
	}
}
