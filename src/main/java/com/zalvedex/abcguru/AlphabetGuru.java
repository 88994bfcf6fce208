/*
 * Runs a letter-tracing screen: the user finger-paints the current letter of a chosen alphabet on
 * an AbcView, with an optional animated trace and an optional spoken sound for that letter.
 * onCreate restores the saved language, letter, brush size, colours and toggles from shared
 * preferences and pushes them into the view; onStop writes the same keys back. Navigation buttons
 * and menu actions change the shared index fields and then refresh the view, sound and trace in
 * that order. User-made traces (.tr) and sounds (.3gpp) live in the app's files directory under a
 * "my" prefix and take precedence over the bundled assets; they can be zipped to external storage
 * and shared, or deleted.
 */
package com.zalvedex.abcguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Acts as the click listener for all five buttons; onClick dispatches on the view id.
 */
public class AlphabetGuru extends Activity implements View.OnClickListener {

	Button clrbtn, nextbtn, prevbtn, savebtn, donebtn;
	SharedPreferences mPrefs;

	/**
	 * The drawing view; every letter, colour, brush and trace change goes through it.
	 */
	private AbcView mView;
	/**
	 * Index into Consts.mAlphabets[mLangIdx]; kept within 0..length-1 by the navigation code, and
	 * the prev/next buttons are enabled to match it.
	 */
	private int mLetterIdx = 0;
	private int mColorIdx = 0;
	/**
	 * Index into Consts.mAlphabets and Consts.mFonts; defaults to 1 unless a saved preference
	 * exists.
	 */
	private int mLangIdx = 1;
	/**
	 * Index into Consts.mFingerSizes, whose entries are parsed as integers for the stroke width.
	 */
	private int mFSIdx = 1;
	int mColors[] = {Color.BLUE, Color.GRAY, Color.WHITE, Color.GREEN};	// paint, bg, outline, trace

	/**
	 * True while a trace is being recorded (trrecord menu item), not a sound; it gates the Done
	 * and Clear button behaviour.
	 */
	private boolean mRecording = false;
	private boolean mTraceOn = false;
	private boolean mPronounce = false;
	/**
	 * Set to this activity in onCreate so anonymous dialog listeners can build further dialogs.
	 */
	Context mContext = null;

	/**
	 * Created lazily on the first sound recording and reused afterwards; released in onDestroy.
	 */
	MediaRecorder mRecorder = null;
	/**
	 * Created lazily by playSound and reused, released in onDestroy.
	 */
	MediaPlayer mPlayer = null;

	private AssetManager mAssetMgr = null;
	/**
	 * At most one trace animation thread is kept; it is interrupted on any button click, menu
	 * open, stop, or before a new trace starts.
	 */
	private Thread mTracingThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mAssetMgr = getAssets();

		mView = (AbcView) findViewById(R.id.fingerpaintview);

		clrbtn = (Button) findViewById(R.id.clearbutton);
		clrbtn.setOnClickListener(this);

		nextbtn = (Button) findViewById(R.id.nextbtn);
		nextbtn.setOnClickListener(this);

		prevbtn = (Button) findViewById(R.id.prevbtn);
		prevbtn.setOnClickListener(this);

		savebtn = (Button) findViewById(R.id.savebtn);
		savebtn.setOnClickListener(this);

		donebtn = (Button) findViewById(R.id.donebtn);
		donebtn.setOnClickListener(this);

		// load prefs & set up defaults
		mPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// Each key here is written back in onStop, so the two lists of keys must stay in step.
		mLangIdx = mPrefs.getInt("language", 1);
		mLetterIdx = mPrefs.getInt("curletter", 0);
		// A saved letter index can exceed the alphabet size if the saved language index differs,
		// so it falls back to the first letter.
		if (mLetterIdx >= Consts.mAlphabets[mLangIdx].length)	// sanity
			mLetterIdx = 0;
		if (mLetterIdx == 0)	// no previous letter on the first one, no next on the last
			prevbtn.setEnabled(false);
		else if (mLetterIdx == Consts.mAlphabets[mLangIdx].length - 1)
			nextbtn.setEnabled(false);
		// The finger-size index is not range-checked against Consts.mFingerSizes before use below.
		mFSIdx = mPrefs.getInt("fingerSize", 1);
		mColors[0] = mPrefs.getInt("ptcolor", Color.BLUE);
		mColors[1] = mPrefs.getInt("bgcolor", Color.GRAY);
		mColors[2] = mPrefs.getInt("olcolor", Color.WHITE);
		mColors[3] = mPrefs.getInt("trcolor", Color.GREEN);
		mTraceOn = mPrefs.getBoolean("tracing", true);
		mPronounce = mPrefs.getBoolean("sound", true);

		// now translate prefs in to view params
		mView.setFont(Consts.mFonts[mLangIdx]);
		mView.setLetter(Consts.mAlphabets[mLangIdx][mLetterIdx]);
		// Stroke width comes from a string entry, e.g. an entry "10" gives width 10.
		mView.setStrokeWidth(Integer.parseInt(Consts.mFingerSizes[mFSIdx]));
		mView.setColors(mColors[0], mColors[1], mColors[2], mColors[3]);
		// No tracing thread exists yet; showTrace checks for null before interrupting.
		mTracingThread = null;

		mPlayer = null;
		mContext =this;

		// Sound plays before the trace starts, the same order used after navigation.
		if (mPronounce) {
			playSound();
		}

		if (mTraceOn) {
			showTrace();
		}
	}

	// debug logging is disabled
	private void dbglog(String msg) {
	}

	/**
	 * Builds a file name from the letter's chars as hex, adding "00" before each char below 255;
	 * e.g. {'A'} with ".tr" gives 65 -> "41" -> "0041.tr". The same name is used for local files
	 * (with a "my" prefix) and for asset lookups.
	 */
	private String getFilename(char[] ltrs, String extn) {
		String fname = "";
		for (char b: ltrs) {
			if (b < 255)
				fname += "00";
			fname += Integer.toHexString(b);
		}
		fname += extn;
		return fname;
	}

	/**
	 * Output path in the app's private files directory; the "my" prefix is what flnmfltr later
	 * matches when sharing or cleaning.
	 */
	private String getOutFilename(char[] ltr, String extn) {
		String fname = getFilesDir().getAbsolutePath()+"/my"+getFilename(ltr, extn);
		dbglog(fname);
		return fname;
	}

	// get locally created trace, else the bundled asset trace, if any
	private byte[] getTrace(char[] ltr) {
		// Looks in the files directory first, so a user-recorded trace overrides a bundled one;
		// returns null when neither exists or the local file is empty.
		String fn = getFilename(ltr, ".tr");
		String fname = getFilesDir().getAbsolutePath()+"/my"+fn;
		dbglog(fname);
		File f = new File(fname);
		byte[] trace = null;
		try {
			// look for local file first
			if (f.exists()) {
				FileInputStream fin = new FileInputStream(f);
				// An empty local file leaves trace null rather than returning a zero-length array.
				if (f.length() > 0) {
					trace = new byte[(int)f.length()];
					int read = 0;
					while (read < (int)f.length()) {
						read += fin.read(trace, read, (int)f.length() - read);
					}
				}
				fin.close();
			} else {
				// if not local look in asset dir
				InputStream	is = mAssetMgr.open("traces/"+fn);
				// Asset streams give no length up front, so the asset is read once to count bytes
				// and opened again to fill an exactly sized array.
				int nbytes = 0;
				byte tmparr[] = new byte[1024];
				if (is != null) {
					int tmpint = 0;
					while ((tmpint = is.read(tmparr)) > 0)
						nbytes += tmpint;
					is.close();
				}
				// now that total bytes are known, stream it all at once
				is = mAssetMgr.open("traces/"+fn);
				int nread = 0;
				if (is != null) {
					// If the asset shrinks between the two reads, the loop stops early on a
					// non-positive read.
					trace = new byte[nbytes];
					while (nread < nbytes) {
						int tmpint = is.read(trace, nread, nbytes - nread);
						if (tmpint <= 0)
							break;
						nread += tmpint;
					}
					// A zero-byte asset yields null, matching the empty-local-file case.
					if (nread <= 0)
						trace = null;
					is.close();
				}
				dbglog("Found asset trace file "+fn+" len "+nbytes+" nread "+nread);
			}
		} catch (FileNotFoundException e) {
			// no local or asset files
			dbglog("no trace found!");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return trace;
	}

	/**
	 * Any click first interrupts a running trace animation so it does not keep drawing over the
	 * new state.
	 */
	public void onClick(View v) {
		// first thing is to stop tracing
		if (mTracingThread != null && mTracingThread.isAlive()) {
			mTracingThread.interrupt();
		}
		switch (v.getId()) {
		case R.id.prevbtn:
		case R.id.nextbtn:
			// The old index is kept so the view is refreshed only when the index actually moved,
			// e.g. Prev at index 0 leaves it at 0 and does nothing.
			int cur = mLetterIdx;
			if (v.getId() == R.id.prevbtn) {
				if (mLetterIdx > 0)
					mLetterIdx--;
				// With 26 letters, stepping back from 25 to 24 (length-2) re-enables Next;
				// reaching 0 disables Prev.
				if (mLetterIdx == 0)
					prevbtn.setEnabled(false);
				else if (mLetterIdx == Consts.mAlphabets[mLangIdx].length - 2)
					nextbtn.setEnabled(true);
			} else {
				// Next mirrors Prev: moving from 0 to 1 re-enables Prev, and reaching the last
				// index disables Next.
				if (mLetterIdx < Consts.mAlphabets[mLangIdx].length - 1)
					mLetterIdx++;
				if (mLetterIdx == 1)
					prevbtn.setEnabled(true);
				else if (mLetterIdx == Consts.mAlphabets[mLangIdx].length - 1)
					nextbtn.setEnabled(false);
			}
			// Order matters: the letter is set and the canvas cleared before sound and trace, so
			// the trace draws on the new letter.
			if (cur != mLetterIdx) {
				mView.setLetter(Consts.mAlphabets[mLangIdx][mLetterIdx]);
				mView.clear();
				if (mPronounce)
					playSound();
				if (mTraceOn)
					showTrace();
			}
			break;

		case R.id.savebtn:
			// Stops trace recording before reading the recorded path; the true argument differs
			// from the Done and Clear paths, which pass false.
			mView.stopRecording(true);
			char ltr[] = Consts.mAlphabets[mLangIdx][mLetterIdx];
			// A null path means nothing to save, and the activity still advances to the next
			// letter.
			byte[] path = mView.getTrace(ltr, "UTF-16");
			if (path != null) {
				try {
					// Overwrites any earlier user trace for this letter, and getTrace will prefer
					// it from now on.
					FileOutputStream out = new FileOutputStream(getOutFilename(ltr, ".tr"));
					out.write(path);
					out.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// next letter
			if (mLetterIdx < Consts.mAlphabets[mLangIdx].length - 1) {
				// Saving advances and immediately restarts recording, so the user can record a
				// whole alphabet in sequence; on the last letter recording is not restarted.
				mLetterIdx++;
				if (mLetterIdx == 1)
					prevbtn.setEnabled(true);
				else if (mLetterIdx == Consts.mAlphabets[mLangIdx].length - 1)
					nextbtn.setEnabled(false);
				mView.setLetter(Consts.mAlphabets[mLangIdx][mLetterIdx]);
				mView.clear();
				mView.startRecording();
			}
			break;

		case R.id.donebtn:
			// Done only acts in recording mode; it hides the Save and Done buttons that trrecord
			// made visible.
			if (mRecording) {
				mRecording = false;
				donebtn.setVisibility(View.GONE);
				savebtn.setVisibility(View.GONE);
				// simply stop saving path
				mView.stopRecording(false);
			}
			break;

		// In recording mode the path is discarded and recording restarts on a blank canvas;
		// outside it, only the canvas is cleared.
		case R.id.clearbutton:
			if (mRecording) {
				// we stop recording an clear everything & restart new path
				mView.stopRecording(false);
				mView.clear();
				mView.startRecording();
			}
			mView.clear();
			break;

		}
	}

	// the action bar prepares the menu as the screen starts too, so tracing stops only when it opens
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// stop any threads that may be tracing
		if (mTracingThread != null && mTracingThread.isAlive()) {
			mTracingThread.interrupt();
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu titles reflect the current toggle, so "show" reads as its opposite while tracing is
		// on.
		menu.findItem(R.id.show).setTitle(getString(mTraceOn?R.string.dontshow:R.string.show));
		menu.findItem(R.id.say).setTitle(getString(mPronounce?R.string.dontsay:R.string.say));
		return true;
	}

	/**
	 * Writes each named file from the files directory into a zip at filename, with entry names
	 * equal to the bare file names. Returns the total uncompressed bytes copied, or 0 on any
	 * exception, so callers treat 0 as nothing worth sharing.
	 */
	private int zip(String[] flist, String filename) {
	    int rv = 0;
	    dbglog("zipping.. "+filename);
	    try  {
	      FileOutputStream dest	= new FileOutputStream(filename);
	      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	      byte data[] = new byte[2048];
	      // flist holds plain names as returned by File.list, so the directory path is joined
	      // here.
	      String dir = getFilesDir().getPath()+"/";
	      for (String f:flist) {
	        FileInputStream fi = new FileInputStream(dir+f);
	        BufferedInputStream origin = new BufferedInputStream(fi, data.length);
	        ZipEntry entry = new ZipEntry(f);
	        out.putNextEntry(entry);
	        int count;
	        while((count = origin.read(data, 0, data.length)) != -1) {
	           out.write(data, 0, count);
	           rv += count;
	        }
	        origin.close();
	      }
	      out.close();
	    } catch(Exception e) {
	      e.printStackTrace();
	      // A partial zip may be left on disk after a failure; the caller deletes it when 0 is
	      // returned.
	      rv = 0;
	    }
	    return rv;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item falls through to return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case R.id.help_about:
			CharSequence entries[] = {"Help", "About"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(entries, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Item 0 is Help, any other item is About; the chooser dialog is dismissed
			        // after the chosen dialog is shown.
			        if (item == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("Help");
						builder.setMessage("Press Menu key for more options (language, colors, record sounds and traces, etc.).\n\n " +
								"Do you know that this application can help you learn alphabets of multiple languages? It allows you to pick your own colors, finger/brush size, it can show you how to write and pronounce a particular letter.Of course you can turn sounds and traces off and it remembers your preferences! \n " +
								"It works both landscape and portrait modes and tries hard to show you the available trace. \n " +
								"Do you know you can record your own sounds and traces?Once a sound/trace for a particular letter is available, it plays the sound or shows the trace. Isn't that cool? If you think you have cool sounds and traces, please share them so others can learn your language! please send them to contact@letters-app.example or join AlphabetGuru Google group at http://forum.letters-app.example, post them and become famous!\n " +
								"Please check this Group website for latest news and other useful info. If you need support for your language, please let me know some information like the order of characters. Happy tracing! Please leave a comment and good rating if you like it! Thanks.")
							   .setPositiveButton("Visit Group", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.letters-app.example"));
									   startActivity(myIntent);
									   dialog.cancel();
							   		}
							   	})
							   .setNegativeButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
							   		}
							   	});
						AlertDialog alert = builder.create();
						alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						alert.show();
			        } else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("Thanks");
						builder.setMessage("Thank you for using ABC Guru. \n Made possible by Alex, Sam and our little princess Robin Example!\n We hope it made learning to write alphabets enjoyable. Please encourage your kids to learn your mother tongue as well." +
								"We would appreciate any feedback or suggestions. If you find the sequence of your language incorrect, please let me know." +
								"By the way, We strongly recommend you to donate some money to http://www.sevabharathi.org," +
								"a  non-profit volunteer organization working hard to provide education to poor people in India and doing lots of other noble activities. Thanks to Jordan K for sharing his tamil traces.")
							   .setPositiveButton("Donate", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sevabharathi.org"));
									   startActivity(myIntent);
									   dialog.cancel();
							   		}
							   	})
							   .setNegativeButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
							   		}
							   	});
						AlertDialog alert = builder.create();
						alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						alert.show();
			        }
			    	dialog.dismiss();
			       	}
			   	});
			AlertDialog alert = builder.create();
			alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alert.show();
			break;
		case R.id.share_review_recommend:
			CharSequence shareoptions[] = {"Share My Sounds & Traces", "Rate", "Recommend"};
			AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this);
			sharebuilder.setItems(shareoptions, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Item 0 shares user files, 1 opens the store page, anything else sends a
			    	// plain-text recommendation.
			    	if (item == 0) {
			    		// make sure external storage is ready
			    		if (!Environment.getExternalStorageState().equals(
			    				Environment.MEDIA_MOUNTED)) {
			    			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    			builder.setTitle("Share Sounds and Traces");
							builder.setMessage("Sorry SD Card not ready!")
							   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
							   		}
							   	});
							AlertDialog alert = builder.create();
							alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							alert.show();
			    		} else {
		    				// Only names starting with "my" and ending in ".tr" are listed, i.e.
		    				// the files written by the Save button.
		    				File d = getFilesDir();
		    				String fs[] = d.list(new flnmfltr(".tr"));
		    				// Zips go to external storage so another app receiving the send intent
		    				// can read them through file URIs.
		    				File dout = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/abcguru/");
		    				dout.mkdirs();
		    				String zipFile = dout.getPath()+"/mytraces.zip";
		    				ArrayList<Uri> uris = new ArrayList<Uri>();
		    				// An empty list or a zero-byte zip causes the zip file to be deleted
		    				// instead of attached; the same rule applies to sounds below.
		    				if (fs.length > 0 && zip(fs, zipFile) > 0)
		    					uris.add(Uri.fromFile(new File(zipFile)));
		    				else
		    					new File(zipFile).delete();
		    				fs = d.list(new flnmfltr(".3gpp"));
		    				zipFile = dout.getPath()+"/mysounds.zip";
		    				if (fs.length > 0 && zip(fs, zipFile) > 0)
		    					uris.add(Uri.fromFile(new File(zipFile)));
		    				else
		    					new File(zipFile).delete();
		    				if (uris.size() > 0) {
		    					// Request code 0 is matched in onActivityResult to show thanks or
		    					// delete the zips.
		    					Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE)
		    							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		    							.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@letters-app.example", "group@letters-app.example"})
		    							.putExtra(Intent.EXTRA_STREAM, uris)
		    							.putExtra(Intent.EXTRA_SUBJECT, "my sounds & traces")
		    							.setType("application/x-gzip");
		    					startActivityForResult(i, 0);
		    				} else {
		    					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				    			builder.setTitle("Share Sounds and Traces");
								builder.setMessage("Sorry but no generated files found!")
								   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   dialog.cancel();
								   		}
								   	});
								AlertDialog alert = builder.create();
								alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								alert.show();
		    				}
			    		}
			    	} else if (item == 1) {
			    		rate();
			    	} else {
	    				Intent i = new Intent(android.content.Intent.ACTION_SEND)
	    				.putExtra(Intent.EXTRA_TEXT, "ABC Guru is a very neat application to teach or learn writing alphabets for many world languages.. I thought you will find it useful.Click on this link http://market.android.com/details?id=com.zalvedex.abcguru Or go to Android market app and search for \"ABC Guru\" to install it on your Android device. Best of all, Its FREE!!")
	    				.putExtra(Intent.EXTRA_CC, new String[]{"contact@letters-app.example"})
	    				.putExtra(Intent.EXTRA_SUBJECT, "Did you try ABC Guru?")
	    				.setType("text/plain");
	    				startActivity(i);
	    			}
			    }
			});
			AlertDialog sharealert = sharebuilder.create();
			sharealert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			sharealert.show();
			break;
		case R.id.clean:
			dbglog("cleaning your sounds and traces");
			// The indeterminate progress dialog stays up while a background thread deletes files
			// off the UI thread.
			final ProgressDialog pd = ProgressDialog.show(mContext, "Cleaning your Sounds & Traces", "Please wait..", true);
			Thread t = new Thread() {
				public void run(){
					File d = getFilesDir();
					final String[] traces = d.list(new flnmfltr(".tr"));
					// Dialog text must change on the UI thread, hence runOnUiThread; traces and
					// sounds each get their own message before deletion.
					runOnUiThread(new Runnable() {
				    	public void run() {
				    		pd.setMessage("Now cleaning "+traces.length+" Traces..");
				    	}
					});
					for (String x: traces) {
						dbglog("deleting "+x);
						File tempfile = new File(d, x);
						tempfile.delete();
					}
					final String[] sounds = d.list(new flnmfltr(".3gpp"));
					runOnUiThread(new Runnable() {
				    	public void run() {
				    		pd.setMessage("Now cleaning "+sounds.length+" Sounds..");
				    	}
					});
					for (String x: sounds) {
						dbglog("deleting "+x);
						File tempfile = new File(d, x);
						tempfile.delete();
					}
					pd.cancel();
				}
			};
			t.start();
			break;
		case R.id.fsize:
			AlertDialog.Builder fsbuilder = new AlertDialog.Builder(this);
			fsbuilder.setTitle("Set Finger Size");
			// The currently selected size is pre-checked; choosing one sets the stroke width and
			// clears the canvas, discarding the drawing.
			fsbuilder.setSingleChoiceItems(Consts.mFingerSizes, mFSIdx, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	mFSIdx = item;
					mView.setStrokeWidth(Integer.parseInt(Consts.mFingerSizes[mFSIdx]));
					mView.clear();
			    	dialog.dismiss();
			    }
			});
			AlertDialog fsalert = fsbuilder.create();
			fsalert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			fsalert.show();
			break;
		case R.id.lang:
			AlertDialog.Builder langbuilder = new AlertDialog.Builder(this);
			langbuilder.setTitle("Set Language");
			langbuilder.setSingleChoiceItems(Consts.mLanguages, mLangIdx, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Switching language resets to the first letter, so Prev is disabled and Next
			    	// enabled.
			    	mLangIdx = item;
					mView.setFont(Consts.mFonts[mLangIdx]);
					mLetterIdx = 0;	// reset to first letter
			    	prevbtn.setEnabled(false);
			    	nextbtn.setEnabled(true);
			    	mView.setLetter(Consts.mAlphabets[mLangIdx][mLetterIdx]);
					mView.clear();
					// Here the trace starts before the sound, unlike onCreate and navigation.
					if (mTraceOn)
						showTrace();
			    	if (mPronounce)
			    		playSound();
			    	dialog.dismiss();
			    }
			});
			AlertDialog langalert = langbuilder.create();
			langalert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			langalert.show();
	    	break;
	    case R.id.say:
			// Turning sound on plays the current letter at once; turning it off does not stop a
			// sound already playing.
			mPronounce = !mPronounce;
			if (mPronounce)
				playSound();
	    	break;
	    case R.id.sndrecord:
	    	try  {
	    		// The recorder is reused across recordings; after a previous stop and reset it is
	    		// back in its initial state.
	    		if (mRecorder == null)
	    			mRecorder = new MediaRecorder();

		    	if (mRecorder != null) {
		    		// MediaRecorder needs source, format, encoder and output file set in this
		    		// order before prepare and start, or it throws IllegalStateException.
		    		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		    		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		    		// The sound goes to the "my" path for the current letter, replacing any
		    		// earlier recording that playSound would pick up.
		    		char ltr[] = Consts.mAlphabets[mLangIdx][mLetterIdx];
		    		mRecorder.setOutputFile(getOutFilename(ltr, ".3gpp"));
		    		mRecorder.prepare();
		    		mRecorder.start();
		    	}

		    	AlertDialog.Builder recbuilder = new AlertDialog.Builder(this);
		    	// Not cancelable, so recording only ends through Done or Cancel; both stop and
		    	// reset the recorder, leaving the file in place.
		    	recbuilder.setMessage("Recording...")
	    			.setCancelable(false)
	    			.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					try {
	    						mRecorder.stop();
    							mRecorder.reset();
	    					} catch (Exception e) {
	    						dbglog("Unable to stop and reset");
	    					}
	    					dialog.dismiss();
	    				}
	    			})
	    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					try {
	    						mRecorder.stop();
    							mRecorder.reset();
	    					} catch (Exception e) {
	    						dbglog("Unable to stop and reset");
	    					}
	    					dialog.dismiss();
	    				}
	    			});
		    	AlertDialog recalert = recbuilder.create();
				recalert.show();
			} catch (Exception e) {
				// Any failure in setup or dialog creation lands here.
				e.printStackTrace();
				// back to the initial state, so the next recording can set it up again
				if (mRecorder != null)
					mRecorder.reset();
			}
	    	break;
	    case R.id.trrecord:
	    	// Guards against restarting recording, which would clear the canvas again.
	    	if (!mRecording) {
	    		mView.clear();
	    		mView.startRecording();
	    		mRecording = true;
	    		donebtn.setVisibility(View.VISIBLE);
	    		savebtn.setVisibility(View.VISIBLE);
	    	}
	    	break;
	    case R.id.show:
			// Turning tracing off does not interrupt here; the click or menu-open interrupts
			// already stopped any running trace.
			mTraceOn = !mTraceOn;
			if (mTraceOn) {
				showTrace();
			}
	    	break;
	    case R.id.color:
	    	CharSequence items[] = {"Paint", "Background", "Outline", "Trace", "Defaults"};
	    	AlertDialog.Builder colbuilder = new AlertDialog.Builder(this);
	    	colbuilder.setTitle("Which one?");
	    	// No item is pre-selected (-1); items 0..3 map to mColors indices 0..3 and index 4
	    	// restores defaults.
	    	colbuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int item) {
	    	        // Stored in a field because the colour picker's callback runs later and reads
	    	        // it to know which slot to change.
	    	        mColorIdx = item;
	    	        // The last item ("Defaults") writes the same colours onCreate uses when no
	    	        // preference exists.
	    	        if (item == items.length-1) {
						mColors[0] = Color.BLUE;
						mColors[1] = Color.GRAY;
						mColors[2] = Color.WHITE;
						mColors[3] = Color.GREEN;
						mView.setColors(mColors[0], mColors[1], mColors[2], mColors[3]);
						mView.clear();
	    	        } else {
						// The picker starts from the slot's current colour; the canvas is cleared
						// whenever a colour changes.
						new ColorPickerDialog(mContext, new ColorPickerDialog.OnColorChangedListener() {
							public void colorChanged(int color) {
								mColors[mColorIdx] = color;
								mView.setColors(mColors[0], mColors[1], mColors[2], mColors[3]);
								mView.clear();
							}
						}, mColors[item]).show();
	    	        }
	    	    	dialog.dismiss();
	    	    }
	    	});
	    	AlertDialog colalert = colbuilder.create();
			colalert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			colalert.show();
	    	break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	dbglog("done.."+requestCode+" result "+resultCode);
    	// Only the share intent uses request code 0; if sending was not confirmed with RESULT_OK,
    	// both zips are removed from external storage.
    	if (requestCode == 0) {
    		dbglog(" share result "+resultCode);
    		if (resultCode == Activity.RESULT_OK) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle("Thanks!");
				builder.setMessage("We will review your sounds/traces and make them available to all! Thank you for your time!")
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
				   		}
				   	});
				AlertDialog alert = builder.create();
				alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alert.show();
    		} else {
    			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/abcguru/mytraces.zip");
		    	f.delete();
		    	File f1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/abcguru/mysounds.zip");
    			f1.delete();
    		}
    	}
    }

	private void rate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.zalvedex.abcguru"));
        startActivity(intent);
    }

	private void showTrace() {
		// Only one tracing thread is allowed, so a running one is interrupted and joined before a
		// new one starts.
		if (mTracingThread != null && mTracingThread.isAlive()) {
			// there can be only one!!
			dbglog("interrupting tracing thread");
			mTracingThread.interrupt();
			try {
				dbglog("waiting for tracing thread to finish");
				mTracingThread.join();
				dbglog("tracing thread finished");
			} catch (InterruptedException e1) {
				// If this thread is interrupted while waiting, no new trace is started.
				return;
			}
		}

		dbglog("starting new tracing thread");
		mTracingThread = new Thread(new Runnable() {
			public void run() {
				// The indices are read when the thread runs, not when showTrace is called.
				char ltr[] = Consts.mAlphabets[mLangIdx][mLetterIdx];
				// The view is asked first, so the file or asset is read at most once per letter
				// while the view keeps the trace; file I/O stays off the UI thread.
				if (!mView.hasTrace(ltr, "UTF-16")) {
					// tell the view about the trace
					byte[] trace = getTrace(ltr);
					if (trace != null) {
						mView.setTrace(ltr, "UTF-16", trace);
					}
				}
				// Called even when no trace was found.
				mView.showTrace();
				dbglog("I am tracing thread and I am done ");
			}
		});
		mTracingThread.start();
	}

	private void playSound() {
		// Uses the same hex name as traces, with ".3gpp" and a "sounds/" asset folder.
		String fn = getFilename(Consts.mAlphabets[mLangIdx][mLetterIdx], ".3gpp");
		String fname = getFilesDir().getAbsolutePath()+"/my"+fn;
		dbglog(fname);
		File f = new File(fname);
		try  {
			// A reused player is stopped and reset so a new data source can be set.
			if (mPlayer == null)
				mPlayer = new MediaPlayer();
			else {
				mPlayer.stop();
				mPlayer.reset();
			}
			if (f.exists()) {
				// first look in the app's local files
				FileInputStream fin = new FileInputStream(f);
				// The descriptor is handed to the player before the stream is closed; the local
				// file wins over the asset.
				FileDescriptor fd = fin.getFD();
				mPlayer.setDataSource(fd);
				fin.close();
			} else {
				// next look in asset dir
				AssetFileDescriptor afd = mAssetMgr.openFd("sounds/"+fn);
				// A missing asset makes openFd throw FileNotFoundException, handled below as no
				// sound.
				if (afd != null) {
					dbglog("Found asset file "+fn);
					mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
			}
			// Synchronous prepare; a missing sound skips prepare and start through the
			// FileNotFoundException handler.
			mPlayer.prepare();
			mPlayer.start();
		} catch (FileNotFoundException e) {
			// nothing to do
			dbglog("No pronounciation found");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected void onStop()
	{
	   super.onStop();

		// Stops the trace animation when the screen is no longer visible.
		if (mTracingThread != null && mTracingThread.isAlive())
			mTracingThread.interrupt();

	   // save our settings
	   SharedPreferences.Editor editor = mPrefs.edit();
	   // Keys must match those read in onCreate.
	   editor.putInt("language", mLangIdx);
	   editor.putInt("curletter", mLetterIdx);
	   editor.putInt("fingerSize", mFSIdx);
	   editor.putInt("ptcolor", mColors[0]);
	   editor.putInt("bgcolor", mColors[1]);
	   editor.putInt("olcolor", mColors[2]);
	   editor.putInt("trcolor", mColors[3]);
	   editor.putBoolean("tracing", mTraceOn);
	   editor.putBoolean("sound", mPronounce);
	   // commit writes synchronously, so the settings are stored before the method returns.
	   editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// free the native media resources
		if (mPlayer != null)
			mPlayer.release();
		// Each media object is released only if it was ever created.
		if (mRecorder != null)
			mRecorder.release();
	}

	/**
	 * Lists only user-made files: names must start with "my", the prefix getOutFilename adds, and
	 * end with the given extension.
	 */
	class flnmfltr implements FilenameFilter
	{
	    String extn=null;

	    public flnmfltr(String e) {
	    	extn = e;
	    }

	    public boolean accept(File dir,String filename) {
	    	// E.g. "my0041.tr" matches ".tr", while a name without the "my" prefix never matches.
	    	return filename.startsWith("my") && filename.endsWith(extn);
	    }
	}

}
