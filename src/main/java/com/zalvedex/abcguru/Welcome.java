/*
 * Entry screen: on the first launch it shows welcome text and, with a progress dialog up, writes
 * default preferences and renames old-style saved trace and sound files on a worker thread. Later
 * launches go straight to AlphabetGuru. When that activity returns, the launch count is increased
 * and saved and this activity finishes. On destroy, counts of 1, 21, 41 and so on open the app's
 * market page.
 */
package com.zalvedex.abcguru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;

public class Welcome extends Activity implements View.OnClickListener {
	Button okbtn;
	ProgressDialog mPD;
	SharedPreferences mPrefs;
    TextView  tview;
    TextView  tview2;
    /**
     * Read from preferences in onCreate; onActivityResult increments it and onDestroy tests it.
     */
    private int mLaunchCount;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore preferences
		mPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		mLaunchCount = mPrefs.getInt("launchCount", 0);
		// 0 marks the first run: restoreDefaultPrefs writes 0 again and only onActivityResult
		// raises it.
		if (mLaunchCount == 0) {
			setContentView(R.layout.welcome);
			okbtn = (Button) findViewById(R.id.okbtn);
			okbtn.setOnClickListener(this);
			tview = (TextView ) findViewById(R.id.welcometxt);
			tview.setText("Thank you for trying ABC Guru. Press Menu key for changing language, colors, to record sounds and traces, for help, to share sounds and traces, to turn pronounciation and traces on or off, recommend this app to your friends, etc." +
					"PRESS OK button to EXPLORE. Happy tracing!\n");
			tview2 = (TextView ) findViewById(R.id.welcometxt2);
			tview2.setText(
			"\nWe included the traces and pronounciation only for few languages we know. But using this application you can record pronounciation and trace (how to write it) and then teach others, like kids.\n" + 
			"You can turn sounds and traces off and it remembers your preferences! \n" +
			" It works both in landscape and portrait modes and tries hard to show you the available trace nicely on your screen. \n" +
			"Please share your sounds and traces so others can learn your language! please send them to letters@mail.example or join AlphabetGuru Google group at http://forum.example/letters to post them.\n" +
			"Please leave a comment and good rating if you like it! \n" +
			" Thank you.");
			mPD = ProgressDialog.show(this, "Checking if upgrade is necessary.",
					"Please wait..", true);
			// Preference writing and file renaming run off the UI thread; the dialog closes when
			// both finish.
			Thread t = new Thread() {
				public void run() {
					restoreDefaultPrefs();
					upgrade();
					mPD.cancel();
				}
			};
			t.start();
		} else {
			Intent intent = new Intent(this, AlphabetGuru.class);
			startActivityForResult(intent, 0);		
		}
	}
	
	private void dbglog(String e) {
	}

	/**
	 * Also resets launchCount to 0, so the welcome path is taken until the main activity returns.
	 */
	private void restoreDefaultPrefs() {
		dbglog("restoring new default prefs");
		// Restore preferences
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("language", 1);
		editor.putInt("curletter", 0);
		editor.putInt("fingerSize", 1);
		editor.putInt("ptcolor", Color.BLUE);
		editor.putInt("bgcolor", Color.GRAY);
		editor.putInt("olcolor", Color.WHITE);
		editor.putInt("trcolor", Color.GREEN);
		editor.putBoolean("tracing", true);
		editor.putBoolean("sound", true);
		editor.putInt("launchCount", 0);
		editor.commit();
	}

	/**
	 * Puts "00" before each two-character chunk of the middle, for example "myabcd.tr" gives
	 * "my00ab00cd.tr"; the filter's even-length check keeps each substring in range.
	 */
	private String getNewName(String oldname, String extn) {
		String newname = "my";
		int i;
		for (i = newname.length(); 
			i < oldname.length() - extn.length(); 
			i+=2) {
			newname = newname + "00" + oldname.substring(i, i+2);
		}
		dbglog("old " + oldname + " new " + newname);
		return newname + extn;
	}

	// Upgrade old generated file names; the dialog belongs to the UI thread
	private void upgrade() {
		File d = this.getFilesDir();
		// Runs only when the files directory has any entry at all.
		if (d.listFiles().length > 0) {
			String[] traces = d.list(new oldflnmfltr(".tr"));
			// Dialog text is changed on the UI thread because this method runs on the worker.
			runOnUiThread(new Runnable() {
				public void run() {
					mPD.setMessage("Now upgrading " + traces.length + " Traces..");
				}
			});
			for (String x : traces) {
				File tempfile = new File(d, x);
				tempfile.renameTo(new File(d, getNewName(x, ".tr")));
			}
			String[] sounds = d.list(new oldflnmfltr(".3gpp"));
			runOnUiThread(new Runnable() {
				public void run() {
					mPD.setMessage("Now upgrading " + sounds.length + " Sounds..");
				}
			});
			for (String x : sounds) {
				File tempfile = new File(d, x);
				tempfile.renameTo(new File(d, getNewName(x, ".3gpp")));
			}
		}
	}

	class oldflnmfltr implements FilenameFilter {
		String extn = null;

		public oldflnmfltr(String e) {
			this.extn = e;
		}

		/**
		 * Accepts names made of "my", an even-length middle and the extension. A middle that
		 * starts with "00" is already upgraded.
		 */
		public boolean accept(File dir, String filename) {
			if (filename.startsWith("my") && filename.endsWith(extn)) {
				String uc = filename.substring("my".length(), filename.length()
						- extn.length());
				if (uc.length() % 2 == 0 && !uc.startsWith("00")) {
					dbglog("old generated file" + filename);
					return true;
				}
			}
			return false;
		}
	}

	public void onClick(View v) {
		Intent intent = new Intent(this, AlphabetGuru.class);
		startActivityForResult(intent, 0);		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	mPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		// Pre-increment, so a first run stores 1 and onDestroy then sees a count of 1.
		ed.putInt("launchCount", ++mLaunchCount);
		ed.commit();
		this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // True when the count is 1, 21, 41 and so on.
        if ((mLaunchCount % 20) == 1) {
			// start marketplace app
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.zalvedex.abcguru"));
			this.startActivity(intent);        	
        }
    }
}
