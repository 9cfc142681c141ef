/*
 * Shows one translation string full screen at the largest text size whose measured bounds fit in
 * 80 percent of the display. On each focus change the available area is recomputed, and resize
 * steps the size by 5 through setNewTextSize, which stores the measured pixel width and height in
 * fields. Because maxTextSize and lines are fields too, each resize starts where the last one
 * ended.
 */
package cyneren.translator;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class BigTranslationActivity extends Activity {
	private TextView lblTrans;
	float availableHeight;
	float availableWidth;
	private float MARGIN_CONSTANT = (float) .8;
	int maxTextSize = 120;
	int minTextSize = 10;
	int lines = 1;
	int textWidth;
	int textHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.transview_layout);
		lblTrans = (TextView) findViewById(R.id.translationView);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			lblTrans.setText(extras.getString("translation"));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// A 720 by 1280 display gives 576 by 1024 here.
		availableHeight = metrics.heightPixels * MARGIN_CONSTANT;
		availableWidth = metrics.widthPixels * MARGIN_CONSTANT;
		resize();
	}

	public void resize() {
		String text = lblTrans.getText().toString();
		setNewTextSize(text, maxTextSize);
		// Width is split over the guessed line count with integer division: 2000 pixels at 2 lines
		// counts as 1000, which is still over 576, so the size drops again.
		while (textWidth / lines > availableWidth || textHeight > availableHeight) {
			maxTextSize -= 5;
			// Another line is allowed only if one more row at the current height still fits; lines
			// never goes back down.
			if (textHeight * (lines + 1) < availableHeight) {
				lines++;
			}
			setNewTextSize(text, maxTextSize);
		}

		// Grows only single-line text. It stops at the first size whose bounds reach either limit;
		// text with no visible bounds, such as blanks, reaches none and is not grown.
		while (lines == 1 && textHeight > 0 && textWidth < availableWidth && textHeight < availableHeight) {
			maxTextSize += 5;
			setNewTextSize(text, maxTextSize);
		}

	}

	private void setNewTextSize(String text, int newTextSize) {

		lblTrans.setTextSize(newTextSize);
		Rect bounds = new Rect();
		Paint textPaint = lblTrans.getPaint();
		// Measures the string as a single line of tight glyph bounds, so blanks give 0 by 0.
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		textHeight = bounds.height();
		textWidth = bounds.width();
	}
}
