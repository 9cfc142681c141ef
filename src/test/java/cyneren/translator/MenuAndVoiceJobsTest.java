/*
 * Drives three Translation-tab features from English to German. The speech test answers the
 * recognizer request with two candidates and checks that the first fills the input and is
 * translated, then turns on activity checking so no recognizer is found and a toast appears. The
 * full-screen test expects nothing to open before a translation, then a BigTranslationActivity
 * whose measured text fits the display, and the size 120 for a blank translation. The feedback
 * test inspects the email wrapped in a chooser.
 */
package cyneren.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 14 and 15: voice input, the full-screen translation and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndVoiceJobsTest {
	private HostActivity host;
	private BYUTranslatorFragment translator;

	@Before
	public void launch() throws Exception {
		translator = Host.launchTranslator(Language.English, Language.German);
		host = (HostActivity) translator.getActivity();
	}

	@Test
	public void speechFillsTheInputAndTranslates() throws Exception {
		Host.view(translator, R.id.go_speech_to_text).performClick();
		Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// The recognizer is asked for the locale of the source language.
		assertEquals("en_US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("hello friend", "hello fiend")));
		// Hands the result back as the recognizer would, through the activity's result callback.
		shadowOf(host).receiveResult(asked, Activity.RESULT_OK, result);
		assertEquals("hello friend", ((EditText) Host.view(translator, R.id.text)).getText().toString());
		Host.waitFor(() -> ((EditText) Host.view(translator, R.id.google_translate)).getText().toString().equals("hallo freund"));

		((EditText) Host.view(translator, R.id.text)).setText("");
		// With checking on, starting an intent that no known activity resolves throws, as speech
		// recognition does here, and the test expects the app's toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Host.view(translator, R.id.go_speech_to_text).performClick();
		assertEquals("Attention! Your device does not support Speech to Text", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullScreenShowsTheTranslationFitted() throws Exception {
		shadowOf(host).clickMenuItem(R.id.menu_FullscreenTranslation);
		// With no translation yet, the menu item starts no activity.
		assertNull(shadowOf(host).getNextStartedActivity());

		Host.translate(translator, "good night");
		shadowOf(host).clickMenuItem(R.id.menu_FullscreenTranslation);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(BigTranslationActivity.class.getName(), opened.getComponent().getClassName());
		BigTranslationActivity big = Robolectric.buildActivity(BigTranslationActivity.class, opened).setup().get();
		// Focus is given by hand before the fitted sizes are read.
		big.onWindowFocusChanged(true);
		DisplayMetrics display = big.getResources().getDisplayMetrics();
		assertEquals("gut nacht", ((android.widget.TextView) big.findViewById(R.id.translationView)).getText().toString());
		// The size must differ from 120, the value the blank case keeps, and the width per line
		// and the height must lie within the display.
		assertTrue(big.maxTextSize != 120 && big.textWidth / big.lines <= display.widthPixels && big.textHeight <= display.heightPixels);

		BYUTranslatorFragment same = Host.launchTranslator(Language.English, Language.English);
		// Two spaces give a blank translation.
		Host.translate(same, "  ");
		shadowOf(same.getActivity()).clickMenuItem(R.id.menu_FullscreenTranslation);
		BigTranslationActivity blank = Robolectric.buildActivity(BigTranslationActivity.class, shadowOf(same.getActivity()).getNextStartedActivity()).setup().get();
		blank.onWindowFocusChanged(true);
		assertEquals(120, blank.maxTextSize);
	}

	@Test
	public void feedbackOpensAnEmailChooser() throws Exception {
		shadowOf(host).clickMenuItem(R.id.menu_Feedback);
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent travels inside the chooser as its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@translator.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback BYUTranslate Android", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the fixed start and the app version line are checked, since the Android version
		// depends on the run.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("---Technical Information---\nAndroid version: "));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("BYUTranslate version: 1.0\n"));
	}
}
