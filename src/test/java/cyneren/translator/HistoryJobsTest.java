/*
 * Checks the History tab against two earlier translations. The setup translates "hello cat" from
 * English to Spanish and "good dog" from English to French, then opens the History tab and waits
 * for both rows; row finds a row by its source phrase. One test reads a row's languages and flag
 * and taps it to translate again; the other opens the clean-history dialog, declines, then
 * accepts.
 */
package cyneren.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cyneren.translator.history.HistoryFragment;
import cyneren.translator.history.dao.HistoryDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 16 and 17 on the History tab. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
	private HostActivity host;
	private BYUTranslatorFragment translator;
	private HistoryFragment history;
	private ListView list;

	@Before
	public void translateTwoPhrasesAndOpenHistory() throws Exception {
		translator = Host.launchTranslator(Language.English, Language.Spanish);
		host = (HostActivity) translator.getActivity();
		history = Host.fragment(host, HistoryFragment.class);
		list = (ListView) Host.view(history, R.id.listHistory);
		// Before any translation the empty-history label shows, as it should again after a clean.
		assertEquals(View.VISIBLE, Host.view(history, R.id.historEmpty).getVisibility());
		Host.translate(translator, "hello cat");
		Host.choose(translator, R.id.language2, Language.French);
		Host.translate(translator, "good dog");
		// Tab 0 is History; its list fills in the background, hence the wait for two rows.
		host.getSupportActionBar().getTabAt(0).select();
		Host.waitFor(() -> list.getChildCount() == 2);
	}

	private View row(String phrase) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are matched by source text, so the tests don't depend on the list's order.
			if (((TextView) row.findViewById(R.id.txtHistory_srcPhraseResult)).getText().toString().equals(phrase)) {
				return row;
			}
		}
		throw new AssertionError("no row " + phrase);
	}

	@Test
	public void showsTranslationsAndATapTranslatesAgain() throws Exception {
		View row = row("hello cat");
		assertEquals("English", ((TextView) row.findViewById(R.id.txtHistory_fromResult)).getText().toString());
		assertEquals("Spanish", ((TextView) row.findViewById(R.id.txtHistory_toResult)).getText().toString());
		assertEquals(R.drawable.flags_spanish, shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgHistory_flag)).getDrawable()).getCreatedFromResId());

		// The tap should switch to the Translation tab, index 1, refill the input and restore
		// Spanish, although French was the last target chosen.
		list.performItemClick(row, list.indexOfChild(row), 0);
		assertEquals(1, host.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("hello cat", ((EditText) Host.view(translator, R.id.text)).getText().toString());
		Host.waitFor(() -> ((EditText) Host.view(translator, R.id.google_translate)).getText().toString().equals("hola gato"));
		assertEquals(Language.Spanish.ordinal(), ((Spinner) Host.view(translator, R.id.language2)).getSelectedItemPosition());
	}

	@Test
	public void cleansHistoryOnlyOnYes() throws Exception {
		shadowOf(host).clickMenuItem(R.id.menu_CleanHistory);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Even a condition true at once runs the looper one 10 ms step, letting the dialog's work
		// finish.
		Host.waitFor(() -> true);
		assertEquals(View.VISIBLE, list.getVisibility());

		shadowOf(host).clickMenuItem(R.id.menu_CleanHistory);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, Host.view(history, R.id.historEmpty).getVisibility());
		// The list is gone, yet existTranslation still finds "hello cat", so the stored record it
		// reads survives the clean.
		HistoryDao dao = new HistoryDao(host);
		dao.open();
		assertTrue(dao.existTranslation("hello cat", Language.Spanish.ordinal()) != 0);
	}
}
