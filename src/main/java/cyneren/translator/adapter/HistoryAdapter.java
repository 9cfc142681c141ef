/*
 * Binds each History entry to a list row showing its source phrase, the source and target language
 * descriptions, and the target language's flag image. Rows come from the layout resource given to
 * the constructor. The stored from and to values are mapped to Language constants by their
 * position in the enum.
 */
package cyneren.translator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cyneren.translator.Language;
import cyneren.translator.R;
import cyneren.translator.history.History;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<History> {

	private final LayoutInflater inflater;
	private final int resourceId;


	private Language[] langs;

	/**
	 * Constructor for a HistoryAdapter
	 */
	public HistoryAdapter(Context context, int resource, List<History> objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		this.resourceId = resource;

		langs = Language.values();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		History h = getItem(position);

		// A new row is inflated on every call, so a recycled convertView is never reused.
		convertView = inflater.inflate(resourceId, parent, false);

		ImageView imageFlag = (ImageView) convertView.findViewById(R.id.imgHistory_flag);

		TextView srcPhraseResult = (TextView) convertView.findViewById(R.id.txtHistory_srcPhraseResult);
		TextView fromResult = (TextView) convertView.findViewById(R.id.txtHistory_fromResult);
    TextView toResult = (TextView) convertView.findViewById(R.id.txtHistory_toResult);

		srcPhraseResult.setText(h.getSrcPhrase());

		// getTo() is used as an index into the enum's declaration order, so 0 picks the first
		// constant; a value outside that range throws ArrayIndexOutOfBoundsException.
		Language lang = Language.values()[h.getTo()];
		toResult.setText(lang.getLangDescr());
		imageFlag.setImageResource(lang.getDrawable());

		lang = Language.values()[h.getFrom()];
		fromResult.setText(lang.getLangDescr());
		return convertView;
	}

}
