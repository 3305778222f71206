/*
 * Draws a color chooser: a 256-column hue strip, a 256 by 256 shade field under it, and two
 * swatches for the current and default colors. A tap on the strip sets the hue and rebuilds the
 * shade table. A tap in the field picks a shade. A tap on a swatch passes that swatch's color to
 * the ChoiceCallback. onDraw and onTouchEvent share the same fixed pixel layout, so a change to
 * one must be matched in the other.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color picker view
 */
final class ColorPickerView extends View {

	/** Paint */
	private Paint paint;
	/** Event listener */
	private ChoiceCallback listener;
	/** Current select hue */
	private float hue = 0;
	/** Selected X */
	private int selectedX = 0;
	/** Selected Y */
	private int selectedY = 0;
	/** First palette */
	private final int[] palette = new int[258];
	/** Shades palette */
	private int[] shades = new int[65536];
	/** Current color */
	private int currentColor;
	/** Default color */
	private int defaultColor;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 * @param l
	 *            Selection listener
	 * @param currentColor
	 *            Initial color
	 * @param defaultColor
	 *            Default color
	 */
	ColorPickerView(Context context, final ChoiceCallback l, int currentColor,
			int defaultColor) {
		super(context);
		listener = l;
		this.defaultColor = defaultColor;
		// Only the hue of the initial color is kept for the shade table; saturation and value are
		// dropped, while currentColor keeps the exact given value.
		float[] hsv = new float[3];
		Color.colorToHSV(currentColor, hsv);
		hue = hsv[0];
		updateShades();
		this.currentColor = currentColor;
		int pc = 0;
		// Six ramps of 43 steps each (0 to 252 by 6) fill all 258 slots. They run red to magenta,
		// blue, cyan, green, yellow and back near red; onDraw reads the first 256.
		for (float h = 0; h < 256; h += 6) {
			palette[pc++] = Color.rgb(255, 0, (int) h);
		}
		for (float h = 0; h < 256; h += 6) {
			palette[pc++] = Color.rgb(255 - (int) h, 0, 255);
		}
		for (float h = 0; h < 256; h += 6) {
			palette[pc++] = Color.rgb(0, (int) h, 255);
		}
		for (float h = 0; h < 256; h += 6) {
			palette[pc++] = Color.rgb(0, 255, 255 - (int) h);
		}
		for (float h = 0; h < 256; h += 6) {
			palette[pc++] = Color.rgb((int) h, 255, 0);
		}
		for (float h = 0; h < 256; h += 6) {
			palette[pc++] = Color.rgb(255, 255 - (int) h, 0);
		}
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Center alignment lets each swatch label be placed at the horizontal middle of its
		// swatch.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12);
	}

	/**
	 * Update the second range
	 */
	private void updateShades() {
		// Maps hue to a strip column the same way onDraw does: hue 0 gives column 255, and hue 180
		// gives 255 - 127 = 128.
		int choice = 255 - (int) (hue * 255 / 360);
		int c = 0;
		// Stays red if no column matches choice.
		int pivot = Color.RED;
		// Find the palette color at the selected hue position
		search: {
			for (float h = 0; h < 256; h += 6) {
				if (c == choice) {
					pivot = Color.rgb(255, 0, (int) h);
					break search;
				} else {
					c++;
				}
			}
			for (float h = 0; h < 256; h += 6) {
				if (c == choice) {
					pivot = Color.rgb(255 - (int) h, 0, 255);
					break search;
				} else {
					c++;
				}
			}
			for (float h = 0; h < 256; h += 6) {
				if (c == choice) {
					pivot = Color.rgb(0, (int) h, 255);
					break search;
				} else {
					c++;
				}
			}
			for (float h = 0; h < 256; h += 6) {
				if (c == choice) {
					pivot = Color.rgb(0, 255, 255 - (int) h);
					break search;
				} else {
					c++;
				}
			}
			for (float h = 0; h < 256; h += 6) {
				if (c == choice) {
					pivot = Color.rgb((int) h, 255, 0);
					break search;
				} else {
					c++;
				}
			}
			for (float h = 0; h < 256; h += 6) {
				if (c == choice) {
					pivot = Color.rgb(255, 255 - (int) h, 0);
					break search;
				} else {
					c++;
				}
			}
		}
		int idx = 0;
		int[] topRow = new int[256];
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				// Row 0 fades from white at x = 0 to the pivot at x = 255; for a red pivot, x =
				// 255 gives (255, 0, 0).
				if (y == 0) {
					shades[idx] = Color
							.rgb(255 - ((255 - Color.red(pivot)) * x / 255),
									255 - ((255 - Color.green(pivot)) * x / 255),
									255 - ((255 - Color.blue(pivot)) * x / 255));
					topRow[x] = shades[idx];
				} else {
					// Lower rows darken the top row by (255 - y) / 255, so a white column at y =
					// 128 becomes (127, 127, 127). The table is row-major, with index x + y * 256.
					shades[idx] = Color.rgb((255 - y) * Color.red(topRow[x]) / 255,
							(255 - y) * Color.green(topRow[x]) / 255,
							(255 - y) * Color.blue(topRow[x]) / 255);
				}
				idx++;
			}
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Same hue-to-column mapping as updateShades; the matching column is drawn black and three
		// pixels wide as the marker.
		int choice = 255 - (int) (hue * 255 / 360);
		for (int c = 0; c < 256; c++) {
			if (choice != c) {
				paint.setColor(palette[c]);
				paint.setStrokeWidth(1);
			} else {
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(3);
			}
			canvas.drawLine((10 + c), 0, 10 + c, 40, paint);
		}
		for (int t = 0; t < 256; t++) {
			int[] colors = new int[2];
			colors[0] = shades[t];
			colors[1] = Color.BLACK;
			// Each field column is a gradient from its top-row shade at y = 50 to black at y =
			// 306, which closely matches the row darkening stored in shades.
			LinearGradient shader = new LinearGradient(0, 50, 0, 246 + 60,
					colors, null, Shader.TileMode.REPEAT);
			paint.setShader(shader);
			canvas.drawLine((10 + t), 50, 10 + t, 50 + 256, paint);
		}
		paint.setShader(null);
		// Zero coordinates mean nothing has been picked yet, since a field tap always stores x of
		// at least 10 and y of at least 50.
		if (selectedX != 0 && selectedY != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawCircle((float) selectedX, (float) selectedY, 10, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(currentColor);
		// The current-color swatch spans x 10 to 138 and y 316 to 356, the same box onTouchEvent
		// tests.
		canvas.drawRect(10, 256 + 60, 128 + 10, 256 + 100, paint);
		// The label turns white on dark swatches, where the channel sum is below 384, about half
		// of the 765 maximum.
		if (Color.red(currentColor) + Color.green(currentColor)
				+ Color.blue(currentColor) < 384) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(Color.BLACK);
		}
		canvas.drawText(this.getResources().getString(R.string.settings_bg_color_confirm), 74, 340, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(defaultColor);
		canvas.drawRect((128 + 10), 256 + 60, 256 + 10, 256 + 100, paint);
		if (Color.red(defaultColor) + Color.green(defaultColor)
				+ Color.blue(defaultColor) < 384) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(Color.BLACK);
		}
		canvas.drawText(this.getResources().getString(R.string.settings_default_color_confirm), (64 * 3) + 10, 340, paint);
	}

	@Override
	protected final void onMeasure(int width, int height) {
		// Fixed at 276 by 366 pixels, ignoring the parent's measure specs; all drawing and hit
		// tests use these absolute coordinates.
		setMeasuredDimension(256 + 20, 256 + 110);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent evt) {
		int idx;
		// Only the initial touch is handled, and returning true at the end consumes every event.
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			float x = evt.getX();
			float y = evt.getY();
			if (x > 10 && x < 266 && y > 0 && y < 40) {
				// Inverts the strip mapping: x = 11 gives hue 254 * 360 / 255, about 358.6.
				hue = (255 - (x - 10)) * 360 / 255;
				updateShades();
				// Re-reads the already picked point from the rebuilt table, so a hue change also
				// changes currentColor; with no pick yet, idx is negative and the guard skips it.
				idx = (selectedX - 10) + (selectedY - 50) * 256;
				if (idx > 0 && idx < shades.length) {
					currentColor = shades[idx];
				}
				invalidate();
			}
			if (x > 10 && x < 266 && y > 50 && y < 306) {
				selectedX = (int) x;
				selectedY = (int) y;
				// Subtracting the field offset (10, 50) gives the table index; a tap at (138, 178)
				// gives 128 + 128 * 256 = 32896.
				idx = (selectedX - 10) + (selectedY - 50) * 256;
				if (idx > 0 && idx < shades.length) {
					currentColor = shades[idx];
					invalidate();
				}
			}
			// Swatch taps only report a color to the callback; what follows is left to the
			// ChoiceCallback.
			if (x > 10 && x < 138 && y > 316 && y < 356) {
				listener.setColor(currentColor);
			}
			if (x > 138 && x < 266 && y > 316 && y < 356) {
				listener.setColor(defaultColor);
			}
		}
		return true;
	}
}
