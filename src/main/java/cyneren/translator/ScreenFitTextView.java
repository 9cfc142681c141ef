package cyneren.translator;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose refitText sets the largest text size at which the text, wrapped at word breaks,
 * fits a box of the given size.
 */
public class ScreenFitTextView extends TextView {
	/**
	 * The search stops once the size is known to within this many pixels.
	 */
	private static final float PRECISION = 0.5f;

	public ScreenFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refitText(String text, int height, int width) {
		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		int availableHeight = height - getPaddingTop() - getPaddingBottom();
		TextPaint paint = new TextPaint(getPaint());
		float low = 1;
		float high = Math.max(availableHeight, low);
		while (high - low > PRECISION) {
			float size = (low + high) / 2;
			paint.setTextSize(size);
			if (fits(text, paint, availableWidth, availableHeight)) {
				low = size;
			} else {
				high = size;
			}
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
	}

	private boolean fits(String text, TextPaint paint, int width, int height) {
		// A single word wider than the box would be broken inside the word, so it does not fit.
		for (String word : text.split("\\s+")) {
			if (paint.measureText(word) > width) {
				return false;
			}
		}
		StaticLayout layout = new StaticLayout(text, paint, Math.max(width, 0), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return layout.getHeight() <= height;
	}
}
