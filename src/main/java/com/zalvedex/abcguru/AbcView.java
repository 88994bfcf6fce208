/*
 * Lets the user trace a letter with a finger over a large outline of it, record the strokes, and
 * replay stored strokes as an animation. Touches and replays draw into an offscreen bitmap through
 * mCanvas, and draw() copies that bitmap to the surface. surfaceChanged must run before any
 * drawing: it creates the bitmap, sizes the letter to the surface and sets mInitialized. A
 * recording runs from startRecording to stopRecording; onTouchEvent appends points in between.
 * mTraces maps each letter string to a point array whose first two entries hold the trace's extent
 * and minimum corner.
 */
package com.zalvedex.abcguru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class AbcView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "AbcView";
	/**
	 * Key into mTraces and the text drawn as the letter outline.
	 */
	private String mCurLetter;

	private Bitmap mPictureBitmap;
	private Paint mFGPaint, mBGPaint, mTracePaint;
	private TextPaint mTextPaint;
	private Typeface mTypeFace;
	private int mWidth;
	private int mHeight;
	/**
	 * tX and tY are the text origin for drawText; tSize stays -1 until surfaceChanged fits the
	 * text, and setLetter skips fitting while it is not positive.
	 */
	private int tX, tY, tSize = -1;
	/**
	 * Non-null only while recording; touch handling appends to it only then.
	 */
	private ArrayList<Point> mCurTrace = null;

	private void init() {
		setFocusableInTouchMode(true);
		getHolder().addCallback(this);
		mFGPaint = new Paint();
		mFGPaint.setColor(Color.BLUE);// user input color
		mFGPaint.setStrokeWidth(mStrokeWidth);
		mFGPaint.setAntiAlias(true);
		mFGPaint.setDither(true);
		mFGPaint.setStyle(Paint.Style.FILL);
		mFGPaint.setStrokeJoin(Paint.Join.ROUND);
		mFGPaint.setStrokeCap(Paint.Cap.ROUND);

		mTracePaint = new Paint();
		mTracePaint.setColor(Color.GREEN);// trace color
		mTracePaint.setStrokeWidth(mStrokeWidth);
		mTracePaint.setAntiAlias(true);
		mTracePaint.setDither(true);
		mTracePaint.setStyle(Paint.Style.FILL);
		mTracePaint.setStrokeJoin(Paint.Join.ROUND);
		mTracePaint.setStrokeCap(Paint.Cap.ROUND);

		mBGPaint = new Paint();
		mBGPaint.setColor(Color.WHITE);// bg screen color

		mLastTouchX = -1;
		mLastTouchY = -1;

		mTextPaint = new TextPaint();
		mTextPaint.setColor(Color.RED);// optional outline color
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTraces = new HashMap<String, Point[]>();
	}

	public void setStrokeWidth(int sw) {
		mStrokeWidth = sw;
		mFGPaint.setStrokeWidth(mStrokeWidth);
	}

	public void startRecording() {
		mCurTrace = new ArrayList<Point>();
	}

	/**
	 * Finds the bounding box of the recorded points, skipping (-1,-1) pen lifts, then prepends two
	 * header points and stores the array under the current letter. Without save, or with nothing
	 * recorded, the recording is just dropped.
	 */
	public void stopRecording(boolean save) {
		if (save) {
			if (mCurTrace != null && mCurTrace.size() > 0) {
				int w = 0, h = 0, minx = mWidth, miny = mHeight;
				for (int i = 0; i < mCurTrace.size(); i++) {
					Point p = mCurTrace.get(i);
					if (p.mx != -1) {
						if (p.mx < minx)
							minx = p.mx;
						if (p.mx > w)
							w = p.mx;
						if (p.my < miny)
							miny = p.my;
						if (p.my > h)
							h = p.my;
					}
				}

				// Turns the maxima into extents, for example x values 30..130 give w = 100 with
				// minx = 30.
				w -= minx;
				h -= miny;

				// add width, height and min coordinates
				mCurTrace.add(0, new Point(w, h));
				mCurTrace.add(1, new Point(minx, miny));

				// Stored layout: [0] = (width, height), [1] = (minx, miny), then the touch points
				// in order.
				mTraces.put(mCurLetter, mCurTrace.toArray(new Point[0]));
			}
		}
		mCurTrace = null;
	}

	public boolean hasTrace(char[] lettercode, String encoding) {
		String let = null;
		try {
			let = new String(lettercode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mTraces.containsKey(let);
	}

	/**
	 * path holds an int count followed by that many x,y int pairs, read in ByteBuffer's default
	 * big-endian order; the points are stored as given, so they must already carry the two header
	 * entries.
	 */
	public void setTrace(char[] ltr, String enc, byte[] path) {
		String let = null;
		try {
			let = new String(ltr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ByteBuffer bb = ByteBuffer.wrap(path);
		int npts = bb.getInt();
		ArrayList<Point> pts = new ArrayList<Point>();
		for (int idx = 0; idx < npts; idx++) {
			pts.add(new Point(bb.getInt(), bb.getInt()));
		}
		mTraces.put(let, pts.toArray(new Point[0]));
	}

	public byte[] getTrace(char[] lettercode, String encoding) {
		String let = null;
		try {
			let = new String(lettercode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Point[] path = mTraces.get(let);
		if (path != null) {
			// Four bytes for the count plus eight per point, so a 3-point path gives 28 bytes, the
			// same layout setTrace reads.
			ByteBuffer bb = ByteBuffer.allocate((path.length) * 8 + 4);
			bb.putInt(path.length);
			for (Point p : path) {
				bb.putInt(p.mx);
				bb.putInt(p.my);
			}
			return bb.array();
		}
		return null;
	}

	/**
	 * Blocks the calling thread while it polls for surface setup and while it animates, sleeping
	 * 10 ms after each segment so the trace is drawn gradually.
	 */
	public void showTrace() {
		Point[] path = mTraces.get(mCurLetter);
		if (path != null) {
			// wait until surfaceChanged has set up the canvas, or until interrupted
			while (! mInitialized) {
				debug("Not initialized yet...waiting..");
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					debug("Interrupted, exiting");
					return;
				}
			}
			
			// Wipes earlier finger strokes but keeps the letter outline.
			clear();
			int w = path[0].mx;
			int h = path[0].my;
			// scale to fit the surface with a margin, then center
			float m, mw = mWidth - 20;
			mw = mw / w;
			float mh = mHeight - 20;
			mh = mh / h;
			if (mw > mh)
				m = mh;
			else
				m = mw;
			Point lastpt = null;
			int minx = path[1].mx;
			int miny = path[1].my;
			// Shift so the scaled box is centred, for example on a 500x800 surface with w=200,
			// h=100, minx=50: m = min(480/200, 780/100) = 2.4 and dx = 120 + (480-500)/2 = 110, so
			// x=50 maps to 10 and x=250 maps to 490.
			int dx = (int) (minx * m) + (((int) (w * m)) - mWidth) / 2;
			int dy = (int) (miny * m) + (((int) (h * m)) - mHeight) / 2;
			// Starts at 2 to skip the header entries; a null lastpt means the next point opens a
			// new stroke.
			for (int i = 2; i < path.length; i++) {
				if (lastpt == null) {
					lastpt = path[i];
				} else {
					Point curpt = path[i];
					if (curpt.mx != -1 && curpt.my != -1) {
						mCanvas.drawLine((lastpt.mx * m) - dx, (lastpt.my * m)
								- dy, (curpt.mx * m) - dx, (curpt.my * m) - dy,
								mTracePaint);
						lastpt = curpt;
						draw();
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							debug("Interrupted, exiting");
							// An interrupt ends the replay, leaving the partial drawing on the
							// bitmap.
							break;
						}
					} else {
						// stroke break
						if (lastpt != null)
							mCanvas.drawCircle((lastpt.mx * m) - dx, (lastpt.my * m) - dy, 
									mStrokeWidth / 2.0f, mTracePaint);
						lastpt = null;
					}
				}
			}
		}
	}

	public void setLetter(char[] bs) {
		try {
			mCurLetter = new String(bs);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Switching letters discards what has been recorded so far.
		if (mCurTrace != null)
			mCurTrace.clear();

		final Rect bounds = new Rect();
		// Steps the text size one unit at a time until the glyph bounds leave a margin of 10 to 40
		// pixels on the tighter side; bounds are measured at the size in effect, so they match
		// tSize when the loop breaks.
		if (tSize > 0) {
			while (true) {
				mTextPaint.getTextBounds(mCurLetter, 0, mCurLetter.length(),
						bounds);
				tX = Math.abs(bounds.right) + Math.abs(bounds.left);
				tY = Math.abs(bounds.top) + Math.abs(bounds.bottom);
				if (tX > mWidth - 10 || tY > mHeight - 10)
					tSize--;
				else if (tX < mWidth - 40 && tY < mHeight - 40)
					tSize++;
				else
					break;
				mTextPaint.setTextSize(tSize);
			}
			tX = (mWidth - tX) / 2;
			// Centres horizontally; the baseline is placed so the glyph box is vertically centred,
			// with bounds.bottom covering descenders.
			tY = (mHeight + tY) / 2 - bounds.bottom;
		}
	}

	public void setFont(String fname) {
		if (fname != null)
			mTypeFace = Typeface.createFromAsset(this.getContext().getAssets(),
					fname);
		else
			mTypeFace = null;
		mTextPaint.setTypeface(mTypeFace);
	}

	public AbcView(Context context) {
		super(context);
		init();
	}

	public AbcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void debug(String message) {
	}

	/**
	 * -1 in mLastTouchX means no previous point, so the next touch starts a new stroke.
	 */
	private int mLastTouchX, mLastTouchY, mStrokeWidth = 10;

	private Canvas mCanvas;

	public void setColors(int fgcolor, int bgcolor, int outline, int trace) {
		mFGPaint.setColor(fgcolor);
		mTextPaint.setColor(outline);
		mBGPaint.setColor(bgcolor);
		mTracePaint.setColor(trace);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new finger-down must not join the previous stroke; the (-1,-1) marker is only added
		// once the recording has points.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastTouchX = -1;
			if (mCurTrace != null && mCurTrace.size() > 0)
				// add brushup point (-1,-1)
				mCurTrace.add(new Point(-1, -1));
		}

		// A single move event can batch several earlier positions, and drawing and recording each
		// keeps fast strokes smooth.
		final int historySize = event.getHistorySize();
		for (int h = 0; h < historySize; h++) {
			final int x = (int) event.getHistoricalX(h);
			final int y = (int) event.getHistoricalY(h);

			if (mLastTouchX == -1) {
				mLastTouchX = x;
				mLastTouchY = y;
			} else {
				mCanvas.drawLine(mLastTouchX, mLastTouchY, x, y, mFGPaint);
				mLastTouchX = x;
				mLastTouchY = y;
			}
			if (mCurTrace != null) {
				mCurTrace.add(new Point(x, y));
			}
		}

		final int X = (int) event.getX();
		final int Y = (int) event.getY();
		// A touch with no earlier point, such as a tap, leaves a dot of the stroke width.
		if (mLastTouchX == -1) {
			// draw a dot
			mCanvas.drawCircle(X, Y, mStrokeWidth / 2.0f, mFGPaint);
		} else {
			// draw a line
			mCanvas.drawLine(mLastTouchX, mLastTouchY, X, Y, mFGPaint);
		}
		if (mCurTrace != null) {
			mCurTrace.add(new Point(X, Y));
		}
		mLastTouchX = X;
		mLastTouchY = Y;
		draw();

		// Returning true keeps the move and up events of this gesture coming to this view.
		return true;
	}

	/**
	 * Integer point; (-1,-1) marks a pen lift inside a trace.
	 */
	class Point {
		public int mx;
		public int my;

		public Point(int x, int y) {
			mx = x;
			my = y;
		}
	}

	private HashMap<String, Point[]> mTraces = null;

	/**
	 * volatile so a thread polling in showTrace sees the value surfaceChanged writes.
	 */
	public volatile boolean mInitialized = false;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mWidth = width;
		mHeight = height;
		if (mPictureBitmap != null)
			mPictureBitmap.recycle();

		// Each size change replaces the bitmap, so anything drawn earlier is lost.
		mPictureBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		mCanvas = new Canvas(mPictureBitmap);
		clear();
		draw();

		try {
			Rect bounds = new Rect();
			// Starts the search at the shorter side, shrinks until the text fits, and grows while
			// both margins exceed 40 pixels.
			tSize = width < height ? width : height;
			while (true) {
				mTextPaint.setTextSize(tSize);
				mTextPaint.getTextBounds(mCurLetter, 0, mCurLetter.length(),
						bounds);
				tX = Math.abs(bounds.right) + Math.abs(bounds.left);
				tY = Math.abs(bounds.top) + Math.abs(bounds.bottom);
				if (tX > width || tY > height)
					tSize--;
				else if (tX < width - 40 && tY < height - 40) {
					tSize++;
				} else
					break;
			}
			tX = (width - tX) / 2;
			tY = (tY + height) / 2 - bounds.bottom;
			mCanvas.drawText(mCurLetter, tX, tY, mTextPaint);
			draw();
			// If no letter was set, getTextBounds throws before this line and mInitialized stays
			// false, so showTrace keeps waiting.
			mInitialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void draw() {
		try {
			Canvas c = getHolder().lockCanvas();
			// lockCanvas gives null while no surface is available, and the frame is then skipped.
			if (c != null) {
				c.drawBitmap(mPictureBitmap, 0.0f, 0.0f, null);
				getHolder().unlockCanvasAndPost(c);
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to draw");
		}
	}

	public void clear() {
		mCanvas.drawRect(0, 0, mWidth, mHeight, mBGPaint);
		try {
			mCanvas.drawText(mCurLetter, tX, tY, mTextPaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Marks that no stroke is in progress, so the next touch does not connect to a point from
		// before the clear.
		mLastTouchX = -1;
		mLastTouchY = -1;
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPictureBitmap != null) {
			// later touches and traces must not draw into the recycled bitmap
			mCanvas.setBitmap(null);
			mPictureBitmap.recycle();
		}
		// surfaceChanged checks this null to skip recycling the bitmap again.
		mPictureBitmap = null;
	}

}
