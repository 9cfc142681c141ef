/*
 * Robolectric tests of HistoryDao and LanguagePreferences, called directly without launching the
 * app. Each test gets a newly opened dao; translation builds a History with an empty BYU
 * translation, and historyCounter reads the stored counter, which is 1 when none is stored.
 */
package cyneren.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import cyneren.translator.history.History;
import cyneren.translator.history.dao.HistoryDao;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the history and the language and rating choices rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
	private HistoryDao dao;

	@Before
	public void open() {
		dao = new HistoryDao(RuntimeEnvironment.getApplication());
		dao.open();
	}

	private History translation(String phrase, int from, int to, String google) {
		History history = new History();
		history.setSrcPhrase(phrase);
		history.setFrom(from);
		history.setTo(to);
		history.setGoogleTranslation(google);
		history.setByuTranslation("");
		return history;
	}

	private int historyCounter() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("historyCounter", 1);
	}

	@Test
	public void translationsAreFoundByPhraseAndTargetOnly() {
		long id = dao.insertTranslations(translation("it's late", 13, 44, "es tarde"));
		// A lookup matches phrase and target only: a different source number still finds the row,
		// while a different target or phrase gives 0.
		assertEquals(id, dao.existTranslation(translation("it's late", 16, 44, null)));
		assertEquals(0, dao.existTranslation("it's late", 17));
		assertEquals(0, dao.existTranslation("its late", 44));

		History changed = translation("it's late", 13, 44, "ya es tarde");
		changed.setHistoryId(id);
		dao.updateTranslation(changed);
		assertEquals("ya es tarde", ((History) dao.retrieveTranslation(id)).getGoogleTranslation());
		// A missing id gives a History whose source phrase is null, not null itself.
		assertNull(((History) dao.retrieveTranslation(id + 1)).getSrcPhrase());
	}

	@Test
	public void historyAddsARowOnlyForANewNewestTranslationAndCleanKeepsTranslations() {
		long first = dao.insertTranslations(translation("one", 13, 44, "uno"));
		long second = dao.insertTranslations(translation("two", 13, 44, "dos"));
		// The device's language changes between the two; the newer one must still come first.
		Locale.setDefault(Locale.US);
		assertTrue(dao.insertHistory(first) > 0);
		// Adding the translation that is already the newest history row adds nothing and returns
		// 0.
		assertEquals(0, dao.insertHistory(first));
		assertTrue(dao.isTheSameTranslation(first));
		Locale.setDefault(Locale.GERMANY);
		assertTrue(dao.insertHistory(second) > 0);
		assertTrue(dao.isTheSameTranslation(second));
		// The counter starts at 1 and rises by one per row added, so two rows make 3.
		assertEquals(3, historyCounter());
		List<History> history = (List<History>) dao.retrieveAllHistory();
		assertEquals(2, history.size());
		assertEquals("two", history.get(0).getSrcPhrase());

		dao.cleanlHistory();
		assertTrue(((List<History>) dao.retrieveAllHistory()).isEmpty());
		// Cleaning empties the history and resets the counter, while the translations stay
		// findable.
		assertEquals(1, historyCounter());
		assertEquals(first, dao.existTranslation("one", 44));
		assertFalse(dao.isTheSameTranslation(first));
	}

	@Test
	public void languageAndRatingChoicesAreKeptPerKey() {
		LanguagePreferences preferences = new LanguagePreferences(RuntimeEnvironment.getApplication());
		assertEquals(0, preferences.getLangPreference(2));
		preferences.saveInfo(2, 44);
		assertEquals(44, preferences.getLangPreference(2));
		// Each key keeps its own value, and an unsaved key reads 0.
		assertEquals(0, preferences.getLangPreference(1));

		preferences.addRatedPhrase("hola-text");
		assertTrue(preferences.isPhraseRated("hola-text"));
		// Rated phrases match whole keys: hola-text marks neither hola-sound nor hola.
		assertFalse(preferences.isPhraseRated("hola-sound"));
		assertFalse(preferences.isPhraseRated("hola"));
	}
}
