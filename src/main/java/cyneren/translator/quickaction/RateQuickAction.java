package cyneren.translator.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cyneren.translator.R;
import cyneren.translator.listeners.RateSelectionListener;

/**
 * Popup shown under the rate button, with a "text" row and a "sound" row, each with thumbs up and
 * down. A choice hides its row, closes the popup and reports the rating with its kind.
 */
public class RateQuickAction {
	private static final String TEXT = "text";
	private static final String SOUND = "sound";
	private PopupWindow popup;
	private View rateText, rateSound;
	private RateSelectionListener rateSelectionListener;

	public RateQuickAction(Context context, RateSelectionListener listener) {
		this.rateSelectionListener = listener;
		View root = LayoutInflater.from(context).inflate(R.layout.rate_quick_action, null);
		rateText = root.findViewById(R.id.rate_text);
		rateSound = root.findViewById(R.id.rate_sound);
		popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		popup.setBackgroundDrawable(new ColorDrawable());
		defineChoice(root.findViewById(R.id.rate_text_up), rateText, true, TEXT);
		defineChoice(root.findViewById(R.id.rate_text_down), rateText, false, TEXT);
		defineChoice(root.findViewById(R.id.rate_sound_up), rateSound, true, SOUND);
		defineChoice(root.findViewById(R.id.rate_sound_down), rateSound, false, SOUND);
	}

	private void defineChoice(View choice, final View row, final boolean isGood, final String typeRating) {
		choice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The row is hidden before the listener runs, since it reads both rows' visibility.
				row.setVisibility(View.GONE);
				popup.dismiss();
				rateSelectionListener.onRateSelected(isGood, typeRating);
			}
		});
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}

	public void hideRateText() {
		rateText.setVisibility(View.GONE);
	}

	public void showRateText() {
		rateText.setVisibility(View.VISIBLE);
	}

	public void hideRateSound() {
		rateSound.setVisibility(View.GONE);
	}

	public void showRateSound() {
		rateSound.setVisibility(View.VISIBLE);
	}

	public View getRateText() {
		return rateText;
	}

	public View getRateSound() {
		return rateSound;
	}
}
