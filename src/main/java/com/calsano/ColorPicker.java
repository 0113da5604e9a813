/*
 * Lets the user choose a colour, starting from the "Color" extra and a 16-entry "ColorPalette"
 * extra, and returns both the chosen colour and the possibly edited palette. The shared state is
 * pickedColor. Touching the gradient strip samples one of its pixels, dragging a seek bar rebuilds
 * the colour from the three bars, and tapping a palette swatch loads that swatch's colour. Each of
 * these paths repaints the sample bitmap, and the bars and labels follow. Long-pressing a swatch
 * stores pickedColor into that slot. Tapping the sample ends the activity with RESULT_OK, and
 * redrawBitmaps must run before any touch because it creates the display, bitmaps and canvases the
 * handlers use.
 */
package com.calsano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPicker extends Activity implements View.OnClickListener, View.OnLongClickListener,
		SeekBar.OnSeekBarChangeListener {

	private ImageView colorPicker = null;
	private ImageView colorSampler = null;
	private TextView colorOwnerText = null;
	private Bitmap colorPickerBmp = null;
	private Bitmap colorSamplerBmp = null;
	private Canvas pickerCanvas = null;
	private Canvas samplerCanvas = null;
	private ImageView colorPalettes[] = null;
	private Display display = null;

	private final int PaletHeight = 60;

	private Bundle inputExtras = null;
	private Intent answer = null;
	private int paletteColorCodes[] = null;

	private SeekBar redSeekBar = null;
	private SeekBar greenSeekBar = null;
	private SeekBar blueSeekBar = null;
	private TextView redText = null;
	private TextView greenText = null;
	private TextView blueText = null;
	private int pickedColor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorpicker_layout);

		inputExtras = getIntent().getExtras();
		answer = new Intent();

		// Bundle.getInt yields 0 when the key is absent, so pickedColor is set before
		// redrawBitmaps fills the sample with it.
		pickedColor = inputExtras.getInt("Color");

		colorOwnerText = (TextView) findViewById(R.id.colorowner_text);
		// Only "pen" and "background" change the heading; any other owner string leaves the
		// layout's text.
		if (inputExtras.getString("ColorOwner").equals("pen")) {
			colorOwnerText.setText(getString(R.string.pencolor_text));
		}
		if (inputExtras.getString("ColorOwner").equals("background")) {
			colorOwnerText.setText(getString(R.string.backgroundcolor_text));
		}

		colorPicker = (ImageView) findViewById(R.id.colorPicker);
		colorSampler = (ImageView) findViewById(R.id.colorSample);

		redText = (TextView) findViewById(R.id.redch_text);
		greenText = (TextView) findViewById(R.id.greench_text);
		blueText = (TextView) findViewById(R.id.bluech_text);
		redSeekBar = (SeekBar) findViewById(R.id.redch_seekbar);
		greenSeekBar = (SeekBar) findViewById(R.id.greench_seekbar);
		blueSeekBar = (SeekBar) findViewById(R.id.bluech_seekbar);

		// Must precede the touch listener and the seek bar updates: it assigns display, both
		// bitmaps and samplerCanvas, and paints the sample with pickedColor read just above.
		redrawBitmaps();

		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);

		// A maximum of 0xFF makes each bar's progress 0..255, exactly one colour channel. Because
		// the listener is already registered, the setProgress calls below reach onProgressChanged
		// with fromUser false, so pickedColor is not rebuilt from half-updated bars.
		redSeekBar.setMax(0xFF);
		greenSeekBar.setMax(0xFF);
		blueSeekBar.setMax(0xFF);
		redSeekBar.setProgress(Color.red(pickedColor));
		greenSeekBar.setProgress(Color.green(pickedColor));
		blueSeekBar.setProgress(Color.blue(pickedColor));
		redText.setText("Red: " + Integer.toString(Color.red(pickedColor)));
		greenText.setText("Green: "
				+ Integer.toString(Color.green(pickedColor)));
		blueText.setText("Blue: " + Integer.toString(Color.blue(pickedColor)));

		colorPicker.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				float x = event.getX();
				float y = event.getY();

				// The strip bitmap is (display width - PaletHeight) by PaletHeight pixels, and
				// getPixel throws outside it. With a 480-pixel-wide display, x must lie in [0,
				// 420) and y in [0, 60); touches elsewhere are ignored.
				if (x >= 0.0f && x < display.getWidth() - PaletHeight
						&& y >= 0.0f && y < PaletHeight) {
					pickedColor = colorPickerBmp.getPixel((int) x, (int) y);
					samplerCanvas.drawColor(pickedColor);
					colorSampler.setImageBitmap(colorSamplerBmp);
					// Programmatic setProgress arrives with fromUser false, so the labels are
					// refreshed here rather than by onProgressChanged.
					redSeekBar.setProgress(Color.red(pickedColor));
					greenSeekBar.setProgress(Color.green(pickedColor));
					blueSeekBar.setProgress(Color.blue(pickedColor));
					redText.setText("Red: "
							+ Integer.toString(Color.red(pickedColor)));
					greenText.setText("Green: "
							+ Integer.toString(Color.green(pickedColor)));
					blueText.setText("Blue: "
							+ Integer.toString(Color.blue(pickedColor)));
				}

				// Consuming every event, including moves, lets a drag along the strip keep
				// resampling.
				return true;
			}
		});

		colorSampler.setOnClickListener(this);

		// create color palettes
		colorPalettes = new ImageView[16];
		// The loop below reads indexes 0..15, so the caller's array needs at least 16 entries.
		paletteColorCodes = inputExtras.getIntArray("ColorPalette");
		colorPalettes[0] = (ImageView) findViewById(R.id.colorpalette1);
		colorPalettes[1] = (ImageView) findViewById(R.id.colorpalette2);
		colorPalettes[2] = (ImageView) findViewById(R.id.colorpalette3);
		colorPalettes[3] = (ImageView) findViewById(R.id.colorpalette4);
		colorPalettes[4] = (ImageView) findViewById(R.id.colorpalette5);
		colorPalettes[5] = (ImageView) findViewById(R.id.colorpalette6);
		colorPalettes[6] = (ImageView) findViewById(R.id.colorpalette7);
		colorPalettes[7] = (ImageView) findViewById(R.id.colorpalette8);
		colorPalettes[8] = (ImageView) findViewById(R.id.colorpalette9);
		colorPalettes[9] = (ImageView) findViewById(R.id.colorpalette10);
		colorPalettes[10] = (ImageView) findViewById(R.id.colorpalette11);
		colorPalettes[11] = (ImageView) findViewById(R.id.colorpalette12);
		colorPalettes[12] = (ImageView) findViewById(R.id.colorpalette13);
		colorPalettes[13] = (ImageView) findViewById(R.id.colorpalette14);
		colorPalettes[14] = (ImageView) findViewById(R.id.colorpalette15);
		colorPalettes[15] = (ImageView) findViewById(R.id.colorpalette16);
		for (int i = 0; i < 16; i++) {
			colorPalettes[i].setBackgroundColor(paletteColorCodes[i]);
			colorPalettes[i].setOnClickListener(this);
			colorPalettes[i].setOnLongClickListener(this);
		}
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

		if (sb == redSeekBar && fromUser) {
			redText.setText("Red: " + Integer.toString(progress));
		}
		if (sb == greenSeekBar && fromUser) {
			greenText.setText("Green: "
					+ Integer.toString(progress));
		}
		if (sb == blueSeekBar && fromUser) {
			blueText.setText("Blue: " + Integer.toString(progress));
		}
		if (fromUser) {
			// The bars are packed as opaque ARGB. For example, red 255, green 128, blue 0 gives
			// 0xFF000000 + 0xFF0000 + 0x8000 + 0 = 0xFFFF8000.
			pickedColor = 0xFF000000 + (redSeekBar.getProgress() << 16)
					+ (greenSeekBar.getProgress() << 8)
					+ (blueSeekBar.getProgress());
			samplerCanvas.drawColor(pickedColor);
			colorSampler.setImageBitmap(colorSamplerBmp);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	synchronized public void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory of the current pair of bitmaps when the activity goes away.
		colorPickerBmp.recycle();
		colorSamplerBmp.recycle();
	}

	@Override
	synchronized public void onPause() {
		super.onPause();
	}

	@Override
	synchronized public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onLongClick(View view) {

		// Overwrites the pressed slot in the array that onClick later returns. Returning true
		// consumes the press, so no click follows it.
		for (int i = 0; i < 16; i++) {
			if (colorPalettes[i] == view) {
				paletteColorCodes[i] = pickedColor;
				colorPalettes[i].setBackgroundColor(pickedColor);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onClick(View view) {

		// finish does not return from this method, but the sample view never matches a swatch, so
		// the loop below does nothing further.
		if (colorSampler == view) {
			answer.putExtra("PickedColor", pickedColor);
			answer.putExtra("ColorPalette", paletteColorCodes);
			setResult(RESULT_OK, answer);
			finish();
		}
		// A swatch tap makes its stored colour current and syncs the sample, bars and labels just
		// like a strip touch.
		for (int i = 0; i < 16; i++) {
			if (colorPalettes[i] == view) {
				pickedColor = paletteColorCodes[i];
				samplerCanvas.drawColor(pickedColor);
				colorSampler.setImageBitmap(colorSamplerBmp);
				redSeekBar.setProgress(Color.red(pickedColor));
				greenSeekBar.setProgress(Color.green(pickedColor));
				blueSeekBar.setProgress(Color.blue(pickedColor));
				redText.setText("Red: "+ Integer.toString(Color.red(pickedColor)));
				greenText.setText("Green: "+ Integer.toString(Color.green(pickedColor)));
				blueText.setText("Blue: "+ Integer.toString(Color.blue(pickedColor)));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the strip and the sample at the new display width.
		redrawBitmaps();
	}

	public void redrawBitmaps() {

		// Old bitmaps are recycled before new ones are allocated, so a rotation does not keep two
		// sets alive.
		if (colorPickerBmp != null) {
			colorPickerBmp.recycle();
			colorPickerBmp = null;
		}
		if (colorSamplerBmp != null) {
			colorSamplerBmp.recycle();
			colorSamplerBmp = null;
		}

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// With null positions, LinearGradient spreads these eight opaque colours at equal steps
		// from the left end of the strip to its right end.
		int mColors[] = { 0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
						  0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF };
		Shader shader = new LinearGradient(0.0f, 0.5f * PaletHeight, display.getWidth()
				- PaletHeight, 0.5f * PaletHeight, mColors, null,
				Shader.TileMode.REPEAT);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(shader);
		// A stroke PaletHeight wide, drawn along the centre line y = PaletHeight / 2, covers the
		// bitmap's full height, so every row of a column holds the same gradient colour.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(PaletHeight);

		// danger to obtain memory error
		// test on different resolutions
		colorPickerBmp = Bitmap.createBitmap(display.getWidth() - PaletHeight,
				PaletHeight, Bitmap.Config.ARGB_8888);
		colorSamplerBmp = Bitmap.createBitmap(display.getWidth() - PaletHeight,
				PaletHeight, Bitmap.Config.ARGB_8888);

		pickerCanvas = new Canvas(colorPickerBmp);
		samplerCanvas = new Canvas(colorSamplerBmp);
		pickerCanvas.drawLine(0.0f, 0.5f * PaletHeight, display.getWidth()
				- PaletHeight, 0.5f * PaletHeight, mPaint);
		samplerCanvas.drawColor(pickedColor);

		colorPicker.setImageBitmap(colorPickerBmp);
		colorSampler.setImageBitmap(colorSamplerBmp);
	}

}
