/*
 * Feeds every Language constant to a spinner. The closed spinner shows only the language name from
 * spinnerlayout, while each drop-down row shows the name with its flag drawable on the left. Items
 * come from Language.values() rather than the ArrayAdapter's own list, which the constructor
 * leaves empty, so a position is the constant's ordinal.
 */
package cyneren.translator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FlagSpinnerAdapter extends ArrayAdapter<Language> {
	/**
	 * From the adapter's own context.
	 */
	private LayoutInflater inflater = null;
	private Language[] langs;

	public FlagSpinnerAdapter(Context c, int layoutRescourceId) {
		super(c, layoutRescourceId);
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		langs = Language.values();
	}

	@Override
	public Language getItem(int index) {
		return langs[index];
	}
	

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.spinnerlayout, null);
			TextView lang = (TextView) vi.findViewById(R.id.spinnerTarget);
			lang.setText(langs[position].getLangDescr());
		}
		return vi;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.flag_spinner, parent, false);
		}
		TextView lang = (TextView) convertView.findViewById(R.id.flag_spinner);
		lang.setText(langs[position].getLangDescr());
		// Text and flag are set on every call, so a recycled row is rebound to this position.
		lang.setCompoundDrawablesWithIntrinsicBounds(langs[position].getDrawable(), 0, 0, 0);

		return convertView;
	}

	@Override
	public int getCount() {
		return langs.length;
	}
}
