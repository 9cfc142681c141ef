/*
 * Robolectric tests of the Translation tab, each starting from a launch set to translate English
 * into Spanish, with Host.translateServer giving word-for-word results such as hello friend into
 * hola amigo. They check the text shown, which buttons are enabled, stored history and language
 * choices, ratings the server receives, and offline behaviour. The private helpers forward to Host
 * with this test's translator, so click and translate return only once the loading bar is hidden.
 */
package cyneren.translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cyneren.translator.history.History;
import cyneren.translator.history.dao.HistoryDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.TranslateServer;

/** Jobs 2-6 and 9-13 on the Translation tab, against the translation server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TranslationJobsTest {
	private HostActivity host;
	private BYUTranslatorFragment translator;

	@Before
	public void launch() throws Exception {
		translator = Host.launchTranslator(Language.English, Language.Spanish);
		host = (HostActivity) translator.getActivity();
	}

	private View view(int id) {
		return Host.view(translator, id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void choose(int spinner, Language language) throws Exception {
		Host.choose(translator, spinner, language);
	}

	private void click(int id) throws Exception {
		Host.click(translator, id);
	}

	private void translate(String phrase) throws Exception {
		Host.translate(translator, phrase);
	}

	/**
	 * Opens an edit mode, puts the new text in its field, then confirms or cancels with the given
	 * button.
	 */
	private void edit(int editButton, int field, String newText, int enterButton) throws Exception {
		click(editButton);
		((EditText) view(field)).setText(newText);
		click(enterButton);
	}

	@Test
	public void translatesOnlineAndStoresHistory() throws Exception {
		translate("hello friend");
		assertEquals("", text(R.id.byutranslator_translation));
		assertEquals("hola amigo", text(R.id.google_translate));
		assertTrue(view(R.id.listen).isEnabled() && view(R.id.edit).isEnabled() && view(R.id.output_relative_layout).isEnabled());
		// Rating stays off while the BYU translation is empty.
		assertFalse(view(R.id.rate).isEnabled());

		((EditText) view(R.id.text)).setText("good cat");
		((EditText) view(R.id.text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search key also translates, but nothing waits for it, hence the wait on the output.
		Host.waitFor(() -> text(R.id.google_translate).equals("bueno gato"));

		HistoryDao dao = new HistoryDao(host);
		dao.open();
		List<History> history = (List<History>) dao.retrieveAllHistory();
		assertEquals(2, history.size());
		// The order of the two rows is not assumed.
		History first = history.get(0).getSrcPhrase().equals("hello friend") ? history.get(0) : history.get(1);
		assertEquals("hola amigo", first.getGoogleTranslation());
		assertEquals(Language.Spanish.ordinal(), first.getTo());
	}

	@Test
	public void resultsSetWhichButtonsWork() throws Exception {
		translate("hello");
		// Called directly with the BYU text, the Google text and a flag; empty results leave only
		// edit enabled and the hint ----.
		translator.onTranslationOver("", "", false);
		assertFalse(view(R.id.listen).isEnabled() || view(R.id.rate).isEnabled());
		assertTrue(view(R.id.edit).isEnabled());
		assertEquals("----", ((TextView) view(R.id.byutranslator_translation)).getHint().toString());

		translator.onTranslationOver("hola", "hola", false);
		assertTrue(view(R.id.listen).isEnabled() && view(R.id.rate).isEnabled() && view(R.id.edit).isEnabled());
		// With both texts equal there is nothing to approve, so the approve area and edit_google
		// are off; the unequal texts passed next turn approving on.
		assertFalse(view(R.id.output_relative_layout).isEnabled() || view(R.id.edit_google).isEnabled());
		assertEquals("", ((TextView) view(R.id.byutranslator_translation)).getHint().toString());

		new LanguagePreferences(host).addRatedPhrase("hola-text");
		// Rated phrases are kept under keys such as hola-text and hola-sound; with only the text
		// kind rated rate stays on, and with both it goes off.
		translator.onTranslationOver("hola ", "hola!", false);
		assertTrue(view(R.id.rate).isEnabled() && view(R.id.output_relative_layout).isEnabled());
		new LanguagePreferences(host).addRatedPhrase("hola-sound");
		translator.onTranslationOver("hola", "hola!", false);
		assertFalse(view(R.id.rate).isEnabled());

		// With the flag set, editing and approving are all off while listen stays on.
		translator.onTranslationOver("hola", "hola!", true);
		assertFalse(view(R.id.edit).isEnabled() || view(R.id.edit_google).isEnabled() || view(R.id.output_relative_layout).isEnabled());
		assertTrue(view(R.id.listen).isEnabled());
	}

	@Test
	public void choosesLanguagesKeepsThemAndTranslatesAgain() throws Exception {
		Spinner target = (Spinner) view(R.id.language2);
		assertEquals(Language.values().length, target.getAdapter().getCount());
		TextView row = (TextView) target.getAdapter().getDropDownView(Language.German.ordinal(), null, target);
		assertEquals("German", row.getText().toString());
		// Each row shows the language's name with a drawable at its start.
		assertNotNull(row.getCompoundDrawables()[0]);

		translate("hello dog");
		// Changing the target translates the input again, here into German.
		choose(R.id.language2, Language.German);
		Host.waitFor(() -> text(R.id.google_translate).equals("hallo hund"));
		assertEquals(Language.German, translator.getTransInter().getLanguage2());

		// A new launch restores both spinner choices kept from before.
		HostActivity again = Host.launch();
		BYUTranslatorFragment next = Host.fragment(again, BYUTranslatorFragment.class);
		assertEquals(Language.English.ordinal(), ((Spinner) Host.view(next, R.id.language1)).getSelectedItemPosition());
		assertEquals(Language.German, next.getTransInter().getLanguage2());
	}

	@Test
	public void swapsLanguages() throws Exception {
		view(R.id.swap).performClick();
		assertEquals(Language.Spanish, translator.getTransInter().getLanguage1());
		assertEquals(Language.English, translator.getTransInter().getLanguage2());
		// The interface swaps at once; the first spinner catches up on the looper.
		Host.waitFor(() -> ((Spinner) view(R.id.language1)).getSelectedItemPosition() == Language.Spanish.ordinal());
		assertEquals(Language.English.ordinal(), ((Spinner) view(R.id.language2)).getSelectedItemPosition());
		translate("hola gato");
		assertEquals("hello cat", text(R.id.google_translate));
	}

	@Test
	public void translatesOfflineFromStoredPhrases() throws Exception {
		translate("good night");
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a phrase translated earlier is served from storage, with listen,
		// edit and approve off.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((EditText) view(R.id.google_translate)).setText("");
		translate("good night");
		assertEquals("bueno noche", text(R.id.google_translate));
		assertFalse(view(R.id.listen).isEnabled() || view(R.id.edit).isEnabled() || view(R.id.output_relative_layout).isEnabled());

		translator = Host.fragment(Host.launch(), BYUTranslatorFragment.class);
		// An offline launch warns with a dialog, and a phrase never stored gives a toast and no
		// output.
		assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((EditText) view(R.id.text)).setText("water");
		view(R.id.go).performClick();
		assertEquals("Translation is not available in offline mode", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.google_translate));
	}

	@Test
	public void erasesInputAndButtonsFollowIt() throws Exception {
		assertFalse(view(R.id.erase).isEnabled());
		translate("house");
		assertEquals(View.VISIBLE, view(R.id.go).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.go_speech_to_text).getVisibility());
		view(R.id.erase).performClick();
		assertEquals("", text(R.id.text));
		assertEquals(View.INVISIBLE, view(R.id.output_view).getVisibility());
		assertFalse(view(R.id.erase).isEnabled());
		// Go and go_speech_to_text take turns: go shows only while there is input.
		assertEquals(View.INVISIBLE, view(R.id.go).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.go_speech_to_text).getVisibility());
		((EditText) view(R.id.text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Searching with empty input leaves the output hidden.
		assertEquals(View.INVISIBLE, view(R.id.output_view).getVisibility());
	}

	@Test
	public void ratesTextAndSoundOncePerPhrase() throws Exception {
		translate("thank you");
		edit(R.id.edit, R.id.byutranslator_translation, "muchas gracias", R.id.enter);
		Host.waitFor(() -> text(R.id.byutranslator_translation).equals("muchas gracias"));
		click(R.id.rate);
		// The same popup is shown again on the next rate click, so this reference is reused below.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.rate_text_up).performClick();
		assertFalse(popup.isShowing());
		Host.waitFor(() -> Host.translateServer.getRatings("p", "muchas gracias")[0] == 1);
		// getRatings gives the up and down counts for a kind and phrase, here one up and no down.
		assertArrayEquals(new int[] { 1, 0 }, Host.translateServer.getRatings("p", "muchas gracias"));
		// Rate stays on because sound is not yet rated.
		assertTrue(view(R.id.rate).isEnabled());

		click(R.id.rate);
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.rate_text).getVisibility());
		popup.getContentView().findViewById(R.id.rate_sound_down).performClick();
		// With both kinds rated, rate turns off.
		assertFalse(view(R.id.rate).isEnabled());
		Host.waitFor(() -> Host.translateServer.getRatings("s", "muchas gracias")[1] == 1);

		translate("thank you");
		// Rate stays off for a phrase already rated both ways.
		assertFalse(view(R.id.rate).isEnabled());

		edit(R.id.edit, R.id.byutranslator_translation, "mil gracias", R.id.enter);
		Host.waitFor(() -> text(R.id.byutranslator_translation).equals("mil gracias"));
		// mil gracias is unrated, so rating it reaches for the stopped server.
		Host.translateServer.stop();
		try {
			click(R.id.rate);
			popup.getContentView().findViewById(R.id.rate_text_up).performClick();
			Host.waitFor(() -> ShadowToast.showedToast("Could not connect to server.\nCheck your internet connection."));
		} finally {
			// Restarted because Host.startStandIns starts servers only while translateServer is
			// null.
			Host.translateServer = TranslateServer.start(80, TranslateServer.GLOSSARY);
		}
	}

	@Test
	public void correctsTheTranslationOrCancels() throws Exception {
		translate("hello house");
		edit(R.id.edit, R.id.byutranslator_translation, "hola, casa", R.id.cancel);
		assertEquals("", text(R.id.byutranslator_translation));

		edit(R.id.edit, R.id.byutranslator_translation, "hola casa mía", R.id.enter);
		Host.waitFor(() -> text(R.id.byutranslator_translation).equals("hola casa mía"));
		((EditText) view(R.id.byutranslator_translation)).setText("");
		translate("hello house");
		// After clearing, translating again brings the saved correction back from storage.
		assertEquals("hola casa mía", text(R.id.byutranslator_translation));
	}

	@Test
	public void recordsASoundForThePhrase() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// The microphone gives one sample of 1000 per read, without end.
				audioData[offsetInShorts] = 1000;
				return 1;
			}
		});
		translate("good morning");
		click(R.id.edit);
		click(R.id.record);
		Host.waitFor(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		// A second click on record stops it, after which play is enabled.
		click(R.id.record);
		assertTrue(view(R.id.play).isEnabled());
		click(R.id.enter);
		// Confirming stores the recording under a path ending in .flac.
		Host.waitFor(() -> translator.getTransInter().getSoundPath().endsWith(".flac"));

		List<DataSource> played = Host.notePlayedSounds();
		click(R.id.listen);
		Host.waitFor(() -> played.size() == 1);
		// Listen then plays that stored file instead of a spoken-text URL.
		assertEquals(DataSource.toDataSource(translator.getTransInter().getSoundPath()), played.get(0));
	}

	@Test
	public void approvesGooglesText() throws Exception {
		translate("hello dog");
		click(R.id.output_relative_layout);
		// Tapping the output approves Google's text as the BYU translation and locks editing.
		Host.waitFor(() -> text(R.id.byutranslator_translation).equals("hola perro"));
		assertFalse(view(R.id.edit).isEnabled() || view(R.id.edit_google).isEnabled() || view(R.id.output_relative_layout).isEnabled());
		assertTrue(view(R.id.listen).isEnabled());
	}

	@Test
	public void correctsGooglesTextOrCancels() throws Exception {
		translate("water cat");
		edit(R.id.edit_google, R.id.google_translate, "gato", R.id.google_cancel);
		// Cancel keeps Google's text as it was.
		assertEquals("agua gato", text(R.id.google_translate));
		edit(R.id.edit_google, R.id.google_translate, "agua del gato", R.id.google_enter);
		// Confirming a corrected Google text makes it the BYU translation.
		Host.waitFor(() -> text(R.id.byutranslator_translation).equals("agua del gato"));
	}
}
