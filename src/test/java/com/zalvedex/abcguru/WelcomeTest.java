/*
 * Checks the entry screen. On the first launch it shows a welcome, writes default preferences and
 * renames old-style trace and sound files behind a progress dialog. On every launch it starts
 * AlphabetGuru and counts the launch when that returns. returnFromAlphabetGuru plays the return
 * half of that cycle, so each test ends with it.
 */
package com.zalvedex.abcguru;

import static com.zalvedex.abcguru.AlphabetGuruTest.closed;
import static com.zalvedex.abcguru.AlphabetGuruTest.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	// AlphabetGuru comes back to Welcome, which counts the launch and finishes
	private void returnFromAlphabetGuru(ActivityController<Welcome> controller) {
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AlphabetGuru.class.getName(), started.getComponent().getClassName());
		shadowOf(controller.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void firstLaunchShowsWelcomeWritesDefaultsAndRenamesOldFiles() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Old names give each char as two hex digits: my41.tr is 'A' and becomes my0041.tr, and
		// my4142.3gpp becomes my00410042.3gpp, with four digits per char.
		new File(dir, "my41.tr").createNewFile();
		new File(dir, "my4142.3gpp").createNewFile();
		// already upgraded
		new File(dir, "my0042.tr").createNewFile();
		// a three-digit count makes the dialog message wrap, which lays it out again
		for (int i = 0; i < 100; i++)
			new File(dir, "my" + (1000 + i) + ".tr").createNewFile();
		// as a device's slower disk does, hold the worker in restoreDefaultPrefs until the
		// progress dialog is laid out
		prefs().getAll();
		// This is the preference object's internal monitor; holding it blocks the worker's
		// preference access, while this thread's own reads still pass, since Java monitors are
		// reentrant.
		Field lock = prefs().getClass().getDeclaredField("mLock");
		lock.setAccessible(true);
		ActivityController<Welcome> controller;
		synchronized (lock.get(prefs())) {
			controller = Robolectric.buildActivity(Welcome.class).setup();
			// Idling while still holding the lock lays the dialog out before the worker can go on.
			shadowOf(Looper.getMainLooper()).idle();
		}
		Welcome welcome = controller.get();
		closed(ShadowDialog.getLatestDialog());
		assertTrue(new File(dir, "my0041.tr").exists());
		assertTrue(new File(dir, "my00410042.3gpp").exists());
		assertFalse(new File(dir, "my41.tr").exists());
		assertTrue(new File(dir, "my0042.tr").exists());
		// Language 1, English capitals, is the default written on a first launch.
		assertEquals(1, prefs().getInt("language", -1));
		assertTrue(prefs().getBoolean("tracing", false));
		assertTrue(((TextView) welcome.findViewById(R.id.welcometxt)).getText().toString().startsWith("Thank you"));
		assertTrue(((TextView) welcome.findViewById(R.id.welcometxt2)).getText().length() > 0);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.okbtn).getVisibility());

		welcome.findViewById(R.id.okbtn).performClick();
		returnFromAlphabetGuru(controller);
		// The first return counts 1, which is also a count that opens the market page.
		assertEquals(1, prefs().getInt("launchCount", 0));
		Intent market = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
	}

	@Test
	public void laterLaunchStartsAlphabetGuruAtOnceAndCounts() {
		prefs().edit().putInt("launchCount", 1).commit();
		ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
		// No welcome layout is shown: AlphabetGuru is started straight away.
		assertNull(controller.get().findViewById(R.id.okbtn));
		returnFromAlphabetGuru(controller);
		assertEquals(2, prefs().getInt("launchCount", 0));
		// the store page opens only at 1, 21, 41 ...
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
