/*
 * Builds a dialog of square swatches from a fixed colour table, five to a row, and marks the one
 * equal to the colour passed in. Each swatch's click handler keeps its own colour in a final
 * local, passes it to the listener, then dismisses the dialog. Closing the dialog any other way
 * calls nothing.
 */
package com.zalvedex.abcguru;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain colour picker: rows of solid swatches with the initial colour marked. A tap on a swatch
 * reports its colour once and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	// the four default colours first: paint, bg, outline, trace
	private static final int mSwatches[] = {Color.BLUE, Color.GRAY, Color.WHITE, Color.GREEN,
			Color.BLACK, Color.RED, Color.YELLOW, Color.CYAN, Color.MAGENTA, 0xFFFF8800};

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int color) {
		super(context);
		setTitle("Pick a color");
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < mSwatches.length; i++) {
			// Indexes 0 and 5 open a new row, so the ten swatches make two rows of five; index 0
			// always opens one, so row is set before its first use.
			if (i % 5 == 0) {
				row = new LinearLayout(context);
				rows.addView(row);
			}
			final int swatchColor = mSwatches[i];
			TextView swatch = new TextView(context);
			swatch.setBackgroundColor(swatchColor);
			swatch.setGravity(Gravity.CENTER);
			if (swatchColor == color) {
				// mark the current colour, dark on light swatches and light on dark ones
				swatch.setText("X");
				// Only the green channel decides: GREEN (green 255) gets a black X, and BLUE
				// (green 0) a white one.
				swatch.setTextColor(Color.green(swatchColor) > 128 ? Color.BLACK : Color.WHITE);
			}
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(swatchColor);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(48, 48);
			lp.setMargins(4, 4, 4, 4);
			row.addView(swatch, lp);
		}
		setContentView(rows);
	}
}
