package com.pelverix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
		for (Class<?> type : new Class<?>[] { Nextpeer.class, WebServiceClient.class, AccountManager.class,
				ProfileManager.class, TournamentService.class, FriendsService.class, InGameNotifier.class, InitSettingsLoader.class }) {
			Field field = type.getDeclaredField(type == InitSettingsLoader.class ? "sInstance" : "instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		TransientStore.clear();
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
}
