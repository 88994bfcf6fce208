/*
 * Runs the app the way a user would start it and leaves a picture of the last screen. Starting
 * from the launcher intent, each loop builds the target activity and gives any AbcView a surface
 * of its laid-out size. It waits for an open dialog to close, sleeps and idles the main looper,
 * then follows the next activity that one started. The chain stops at a null intent or one aimed
 * outside the package. The last window is then drawn to a bitmap, its visible texts printed and
 * the picture saved as a PNG.
 */
package com.zalvedex.abcguru;

import static com.zalvedex.abcguru.AlphabetGuruTest.closed;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, run by the README's start command: Robolectric plays Android. It starts the
 * manifest's launcher activity through the launcher intent and the activities that the app starts
 * in turn, gives AbcView its surface size, lets MediaPlayer play any source, then writes the window
 * to target/screen.png, with AbcView's picture in place, and prints the texts that show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		// The package check keeps intents such as a market or browser page from being built as
		// activities here.
		while (intent != null && intent.getComponent() != null
				&& context.getPackageName().equals(intent.getComponent().getPackageName())) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			AbcView view = (AbcView) activity.findViewById(R.id.fingerpaintview);
			if (view != null)
				shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
			// let the app's threads finish: the upgrade dialog closes, a trace is drawn
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null)
				closed(dialog);
			// A fixed second for threads that run without a dialog, such as the trace animation,
			// before the posted work is run.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
		}

		View root = activity.getWindow().getDecorView();
		// The decor view's draw leaves AbcView's picture out, since that lives in a bitmap of its
		// own; show() paints it over afterwards.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		show(root, canvas);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: target/screen.png");
	}

	// prints the texts that show and draws AbcView's off-screen picture where the view is
	private void show(View v, Canvas canvas) throws Exception {
		// Hidden views and everything under them are skipped.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof AbcView) {
			Field f = AbcView.class.getDeclaredField("mPictureBitmap");
			f.setAccessible(true);
			Bitmap picture = (Bitmap) f.get(v);
			int[] at = new int[2];
			// Window coordinates match the bitmap's, since the bitmap was drawn from the decor
			// view at its origin.
			v.getLocationInWindow(at);
			if (picture != null)
				canvas.drawBitmap(picture, at[0], at[1], null);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				show(((ViewGroup) v).getChildAt(i), canvas);
	}
}
