/*
 * Drives the letter screen end to end under Robolectric and checks it through what it draws and
 * stores. Each test seeds preferences and user files first. start() then builds the activity,
 * hands AbcView a 320 by 400 surface and waits for any trace thread. Checks read AbcView's private
 * picture bitmap by reflection, count pixels of one colour, or read the preferences after pause
 * and stop. Touches, clicks, menu items and dialog items all go through the shadows, so the order
 * matters: seed, start, act, then stop before reading what the activity saved.
 */
package com.zalvedex.abcguru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class AlphabetGuruTest {
	private ActivityController<AlphabetGuru> mController;
	private AlphabetGuru mGuru;
	private AbcView mView;

	/**
	 * This is the preference file the app reads at start and writes at stop, as the tests below
	 * rely on.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
	}

	// lets the app's worker thread run until it closes the progress dialog
	static void closed(Dialog pd) throws Exception {
		// Makes at most 500 passes with a 10 ms sleep each, about five seconds; each pass runs
		// whatever the worker posted to the main looper, such as the dismiss.
		for (int i = 0; i < 500 && pd.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(pd.isShowing());
	}

	private File userFile(String name, byte[] data) throws Exception {
		// This is the app's files directory, where user traces and sounds are looked up; the name
		// carries the letter, e.g. my0042.tr for 'B', char 0x42.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	// starts the letter screen as Welcome does; the host gives AbcView its surface
	private void start(boolean traceAndSound) throws Exception {
		// Written before the activity is built, since it reads these flags while starting; true
		// makes A's trace and sound start at once.
		prefs().edit().putBoolean("tracing", traceAndSound).putBoolean("sound", traceAndSound).commit();
		// Every data source reports a 1000 ms length, so the shadow player can prepare and start
		// bundled and user sounds alike.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		mController = Robolectric.buildActivity(AlphabetGuru.class).setup();
		mGuru = mController.get();
		mView = (AbcView) mGuru.findViewById(R.id.fingerpaintview);
		// Until this call the view has no surface to draw on; 320 by 400 is the size the pixel
		// checks assume, e.g. (160, 200) is the centre.
		shadowOf(mView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 320, 400);
		traced();
	}

	private Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there, not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// waits for the trace animation to end
	private void traced() throws Exception {
		// The field is null when no trace was started; the join gives the animation up to ten
		// seconds to finish.
		Thread t = (Thread) field(mGuru, "mTracingThread");
		if (t != null)
			t.join(10000);
	}

	private Bitmap picture() throws Exception {
		return (Bitmap) field(mView, "mPictureBitmap");
	}

	/**
	 * Scans every pixel and counts only exact colour matches.
	 */
	private int count(int color) throws Exception {
		Bitmap b = picture();
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color)
					n++;
		return n;
	}

	private void stroke(int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		// Sends five events, DOWN, three MOVEs and UP, at quarter steps: stroke(40, 20, 280, 20)
		// touches x = 40, 100, 160, 220 and 280 at y = 20.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			mView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
	}

	private void click(int id) {
		mGuru.findViewById(id).performClick();
	}

	// picks an item of the dialog that a menu item opens
	private void menu(int id, int item) {
		// The menu item opens a list dialog; item is the zero-based position in that list.
		shadowOf(mGuru).clickMenuItem(id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private CharSequence title(int id) {
		// Uses a fresh menu run through create and prepare, so the title shows the current toggle
		// state.
		Menu menu = new RoboMenu(mGuru);
		mGuru.onCreateOptionsMenu(menu);
		mGuru.onPrepareOptionsMenu(menu);
		return menu.findItem(id).getTitle();
	}

	private CharSequence message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private byte[] trace(int... xy) {
		// Writes an int count of points, then the x and y ints, big-endian as ByteBuffer writes by
		// default; four points take 4 + 8 * 4 = 36 bytes.
		ByteBuffer bb = ByteBuffer.allocate(4 + xy.length * 4);
		bb.putInt(xy.length / 2);
		for (int v : xy)
			bb.putInt(v);
		return bb.array();
	}

	@Test
	public void outlineShowsInStoredColoursAndSettingsAreStoredAtStop() throws Exception {
		// Letter 3 of English small is 'd'; fingerSize and the colours are stored values the stop
		// must write back.
		prefs().edit().putInt("language", 0).putInt("curletter", 3).putInt("fingerSize", 2)
				.putInt("bgcolor", Color.BLACK).putInt("olcolor", Color.YELLOW).commit();
		start(false);
		assertEquals(Color.BLACK, picture().getPixel(2, 2));
		assertTrue(count(Color.YELLOW) > 1000);
		// Cleared so that every value read below must come from the activity's own save at stop.
		prefs().edit().clear().commit();
		mController.pause().stop();
		assertEquals(0, prefs().getInt("language", -1));
		assertEquals(3, prefs().getInt("curletter", -1));
		assertEquals(2, prefs().getInt("fingerSize", -1));
		assertEquals(Color.YELLOW, prefs().getInt("olcolor", 0));
		assertFalse(prefs().getBoolean("tracing", true));
	}

	@Test
	public void touchesPaintAndClearWipes() throws Exception {
		prefs().edit().putInt("fingerSize", 3).putInt("ptcolor", Color.RED).commit();
		start(false);
		Bitmap before = picture().copy(Bitmap.Config.RGB_565, false);
		stroke(40, 20, 280, 20);
		assertEquals(Color.RED, picture().getPixel(160, 20));
		// stroke width 20
		assertEquals(Color.RED, picture().getPixel(160, 28));
		// y = 28 is 8 from the path, inside the 10 on each side; y = 34 is 14 away, outside.
		assertNotEquals(Color.RED, picture().getPixel(160, 34));
		click(R.id.clearbutton);
		// Clear brings the picture back to the bare outline drawn at start, pixel for pixel.
		assertTrue(before.sameAs(picture()));
	}

	@Test
	public void prevAndNextMoveThroughTheAlphabet() throws Exception {
		start(false);
		assertFalse(mGuru.prevbtn.isEnabled());
		Bitmap a = picture().copy(Bitmap.Config.RGB_565, false);
		click(R.id.nextbtn);
		assertTrue(mGuru.prevbtn.isEnabled());
		assertFalse(a.sameAs(picture()));
		click(R.id.prevbtn);
		assertFalse(mGuru.prevbtn.isEnabled());
		assertTrue(a.sameAs(picture()));
		// Default language 1 has 26 letters; 26 clicks from index 0 stop at the last, index 25,
		// and one prev then leaves 24.
		for (int i = 0; i < 26; i++)
			click(R.id.nextbtn);
		assertFalse(mGuru.nextbtn.isEnabled());
		click(R.id.prevbtn);
		assertTrue(mGuru.nextbtn.isEnabled());
		mController.pause().stop();
		assertEquals(24, prefs().getInt("curletter", -1));

		// a stored letter past the end of the alphabet starts at the first one
		prefs().edit().putInt("language", 0).putInt("curletter", 40).commit();
		start(false);
		assertFalse(mGuru.prevbtn.isEnabled());
		mController.pause().stop();
		assertEquals(0, prefs().getInt("curletter", -1));
	}

	@Test
	public void showTraceDrawsUserOrBundledTraceAndToggles() throws Exception {
		// a trace that waits for the surface ends when the screen stops
		prefs().edit().putBoolean("tracing", true).putBoolean("sound", false).commit();
		mController = Robolectric.buildActivity(AlphabetGuru.class).setup();
		Thread waiting = (Thread) field(mController.get(), "mTracingThread");
		mController.pause().stop();
		waiting.join(1000);
		assertFalse(waiting.isAlive());

		prefs().edit().putInt("trcolor", Color.RED).commit();
		// Four points in the layout trace() writes, stored under B's name, char 0x42.
		userFile("my0042.tr", trace(100, 0, 10, 10, 10, 10, 110, 10));
		start(true);
		// the bundled trace of A
		assertTrue(count(Color.RED) > 500);
		assertEquals("Don't show trace", title(R.id.show));
		shadowOf(mGuru).clickMenuItem(R.id.show);
		assertEquals("Show trace", title(R.id.show));
		click(R.id.nextbtn);
		// With the trace toggled off, moving to B draws no red at all.
		assertEquals(0, count(Color.RED));
		shadowOf(mGuru).clickMenuItem(R.id.show);
		traced();
		// the user's trace of B, a line across the middle
		assertEquals(Color.RED, picture().getPixel(160, 200));
	}

	@Test
	public void sayPlaysUserOrBundledSoundAndToggles() throws Exception {
		userFile("my0043.3gpp", new byte[] {1});
		start(true);
		ShadowMediaPlayer player = shadowOf(mGuru.mPlayer);
		// EMULATE makes the shadow treat a call in an invalid state as a real player does rather
		// than ignore it.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// the bundled sound of A, from inside the apk
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// B has no sound
		click(R.id.nextbtn);
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
		// the user's sound of C
		click(R.id.nextbtn);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("Don't say", title(R.id.say));
		shadowOf(mGuru).clickMenuItem(R.id.say);
		assertEquals("Say", title(R.id.say));
		click(R.id.prevbtn);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// the asset and the user's file are closed once the player has them
		assertFalse(ShadowCloseGuard.getErrors().toString().contains("method 'close'"));
		// Lists this process's open descriptors, as /proc/self/fd does on Linux; none may still
		// point at C's sound file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("my0043.3gpp"));
	}

	@Test
	public void recordTraceSavesEachLetterUntilDone() throws Exception {
		start(false);
		shadowOf(mGuru).clickMenuItem(R.id.trrecord);
		assertEquals(View.VISIBLE, mGuru.savebtn.getVisibility());
		assertEquals(View.VISIBLE, mGuru.donebtn.getVisibility());
		stroke(10, 10, 30, 30);
		// clear drops that stroke and starts the path again
		click(R.id.clearbutton);
		stroke(50, 100, 150, 100);
		click(R.id.savebtn);
		ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(new File(mGuru.getFilesDir(), "my0041.tr").toPath()));
		// Only the second stroke is stored: seven points, made of its five touch events plus two
		// more. The pairs open with (100, 0) and then its start point (50, 100) twice.
		assertEquals(2 + 5, bb.getInt());
		assertArrayEquals(new int[] {100, 0, 50, 100, 50, 100}, new int[] {bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt()});
		// recording goes on with B
		assertTrue(mGuru.prevbtn.isEnabled());
		stroke(60, 60, 80, 80);
		click(R.id.savebtn);
		// 'B' is char 0x42, so its trace file is my0042.tr.
		assertTrue(new File(mGuru.getFilesDir(), "my0042.tr").exists());
		click(R.id.donebtn);
		assertEquals(View.GONE, mGuru.savebtn.getVisibility());
		assertEquals(View.GONE, mGuru.donebtn.getVisibility());
	}

	@Test
	public void recordSoundRecordsTheLetterUntilDoneOrCancel() throws Exception {
		start(false);
		// Both buttons must stop the recording and bring the recorder back to its initial state;
		// each pass records A again.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			shadowOf(mGuru).clickMenuItem(R.id.sndrecord);
			ShadowMediaRecorder recorder = shadowOf(mGuru.mRecorder);
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
			// 'A' is char 0x41, so the sound goes to my0041.3gpp in the files directory.
			assertEquals(new File(mGuru.getFilesDir(), "my0041.3gpp").getPath(), recorder.getOutputPath());
			assertEquals("Recording...", message());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			// Runs the work the click posted before the recorder state is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
		}
	}

	@Test
	public void languageSwitchesAlphabetAndFont() throws Exception {
		prefs().edit().putInt("curletter", 5).commit();
		start(false);
		// Item 2 is Hindi in Consts.mLanguages; the letter goes back to 0, so prev is disabled and
		// a font asset is loaded.
		menu(R.id.lang, 2);
		assertFalse(mGuru.prevbtn.isEnabled());
		assertNotNull(field(mView, "mTypeFace"));
		// the first Hindi letter shows in the outline colour
		assertTrue(count(Color.WHITE) > 1000);
		mController.pause().stop();
		assertEquals(2, prefs().getInt("language", -1));
		assertEquals(0, prefs().getInt("curletter", -1));
	}

	@Test
	public void fingerSizeChangesStrokeWidth() throws Exception {
		prefs().edit().putInt("ptcolor", Color.RED).commit();
		start(false);
		// Item 4 picks "30" from Consts.mFingerSizes, 15 pixels on each side, so y = 33, 13 below
		// the path, is painted.
		menu(R.id.fsize, 4);
		stroke(40, 20, 280, 20);
		// stroke width 30
		assertEquals(Color.RED, picture().getPixel(160, 33));
		mController.pause().stop();
		assertEquals(4, prefs().getInt("fingerSize", -1));
	}

	private View swatch(View v, int color) {
		// Searches depth-first, the view itself before its children, and returns the first view
		// whose background is a ColorDrawable of that colour, as setBackgroundColor gives the
		// picker's swatches, or null.
		if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == color)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = swatch(((ViewGroup) v).getChildAt(i), color);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void coloursArePickedOrRestored() throws Exception {
		prefs().edit().putInt("bgcolor", Color.BLACK).commit();
		start(false);
		// defaults, without the picker
		menu(R.id.color, 4);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		assertNotEquals(Color.BLACK, picture().getPixel(2, 2));
		// Item 1 opens the picker for the background, as the yellow corner pixel below shows.
		menu(R.id.color, 1);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		// The search starts at the picker's own window, so it finds the picker's swatch and not a
		// view of the activity.
		swatch(picker.getWindow().getDecorView(), Color.YELLOW).performClick();
		assertFalse(picker.isShowing());
		assertEquals(Color.YELLOW, picture().getPixel(2, 2));
		mController.pause().stop();
		assertEquals(Color.YELLOW, prefs().getInt("bgcolor", 0));
	}

	@Test
	public void cleanDeletesUserFilesAndKeepsBundledOnes() throws Exception {
		prefs().edit().putInt("trcolor", Color.RED).commit();
		// A user trace and a user sound for 'A', and a file whose name the clean must leave alone.
		userFile("my0041.tr", trace(100, 0, 10, 10, 10, 10, 110, 10));
		userFile("my0041.3gpp", new byte[] {1});
		File kept = userFile("other.txt", new byte[] {1});
		start(false);
		shadowOf(mGuru).clickMenuItem(R.id.clean);
		// The clean runs behind a progress dialog; the test waits for that dialog to close before
		// listing the directory.
		closed(ShadowDialog.getLatestDialog());
		assertArrayEquals(new String[] {kept.getName()}, mGuru.getFilesDir().list());
		// the bundled trace of A shows, not the deleted line
		shadowOf(mGuru).clickMenuItem(R.id.show);
		traced();
		assertTrue(count(Color.RED) > 500);
		assertNotEquals(Color.RED, picture().getPixel(160, 200));
		shadowOf(mGuru).clickMenuItem(R.id.say);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mGuru.mPlayer).getState());
	}

	@Test
	public void shareZipsUserFilesAndSendsThem() throws Exception {
		start(false);
		menu(R.id.share_review_recommend, 0);
		// The storage state is not mounted yet, so the first try only shows this message.
		assertEquals("Sorry SD Card not ready!", message());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu(R.id.share_review_recommend, 0);
		assertEquals("Sorry but no generated files found!", message());

		// One trace of a single point and one sound, both for 'A', to go into the two zips.
		userFile("my0041.tr", trace(1, 1));
		userFile("my0041.3gpp", new byte[] {1});
		File dir = new File(Environment.getExternalStorageDirectory(), "abcguru");
		// Runs the share twice, so the same zips are built again after the cancel removed them.
		for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			menu(R.id.share_review_recommend, 0);
			try (ZipFile zip = new ZipFile(new File(dir, "mytraces.zip"))) {
				assertNotNull(zip.getEntry("my0041.tr"));
			}
			try (ZipFile zip = new ZipFile(new File(dir, "mysounds.zip"))) {
				assertNotNull(zip.getEntry("my0041.3gpp"));
			}
			Intent send = shadowOf(mGuru).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
			ArrayList<?> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// One stream per zip, traces and sounds.
			assertEquals(2, streams.size());
			shadowOf(mGuru).receiveResult(send, result, null);
			// RESULT_OK brings thanks and keeps the zips; otherwise they go
			assertEquals(result == Activity.RESULT_OK, String.valueOf(message()).startsWith("We will review"));
			assertEquals(result == Activity.RESULT_OK, new File(dir, "mytraces.zip").exists());
			assertEquals(result == Activity.RESULT_OK, new File(dir, "mysounds.zip").exists());
		}
	}

	@Test
	public void rateAndRecommend() throws Exception {
		start(false);
		menu(R.id.share_review_recommend, 1);
		Intent rate = shadowOf(mGuru).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rating page is opened through the market scheme.
		assertEquals("market", rate.getData().getScheme());
		menu(R.id.share_review_recommend, 2);
		Intent recommend = shadowOf(mGuru).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, recommend.getAction());
		assertEquals("text/plain", recommend.getType());
	}

	@Test
	public void helpAndAboutOpenTheirPages() throws Exception {
		start(false);
		String[] titles = {"Help", "Thanks"};
		String[] pages = {"http://forum.letters-app.example", "http://www.sevabharathi.org"};
		for (int item = 0; item < 2; item++) {
			// Item 0 is help and item 1 is about; each dialog's positive button opens its page.
			menu(R.id.help_about, item);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(titles[item], shadowOf(dialog).getTitle());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the click's posted work before the started activity is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[item], shadowOf(mGuru).getNextStartedActivity().getData().toString());
		}
	}
}
