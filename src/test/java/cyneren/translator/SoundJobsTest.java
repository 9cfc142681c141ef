/*
 * Robolectric tests that drive the app's sound features through Host: hearing the translation,
 * practising the phrase against Host.speechServer, and playing the recording back. Before each
 * test, played starts noting MediaPlayer sources, the microphone is set to a ramp of
 * RECORDED_SAMPLES samples, and "hello friend" is translated from English to Spanish. The recorded
 * counter is shared by that microphone and record(), which resets it and waits for it to fill;
 * openPractice must run before any Practice view is read.
 */
package cyneren.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cyneren.translator.practice.PracticeFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.SpeechServer;

/** Jobs 8 and 18-20: listening, practising a phrase against the speech stand-in, hearing it back. */
@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
	/**
	 * SoundInterface builds on the same prefix; an expected URL adds the language code and the
	 * phrase encoded by URLEncoder, so spaces become '+', as in es&q=hola+amigo.
	 */
	private static final String TTS = "http://translate.google.com/translate_tts?ie=UTF-8&tl=";
	private static final String NO_SERVER = "No server connection. Check internet status or internet speed.";
	/**
	 * Samples per recording; at 16 bits each, playback of one recording is twice this many bytes.
	 */
	private static final int RECORDED_SAMPLES = 8000;
	private HostActivity host;
	private BYUTranslatorFragment translator;
	private PracticeFragment practice;
	private List<DataSource> played;
	/**
	 * Volatile so that a count written by whatever thread reads the microphone is seen by the wait
	 * in record.
	 */
	private volatile int recorded;

	@Before
	public void translateAndOpenPractice() throws Exception {
		played = Host.notePlayedSounds();
		// A ramp of samples, then silence: the microphone of the host.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// Gives what is left of RECORDED_SAMPLES, up to the buffer: with 4096-sample
				// buffers the reads return 4096, then 3904, then 0 for as long as recording goes
				// on.
				int count = Math.min(sizeInShorts, RECORDED_SAMPLES - recorded);
				for (int i = 0; i < count; i++, recorded++) {
					// Sample n is n % 4000 - 2000, running from -2000 to 1999 and starting over;
					// sample 4001 is -1999.
					audioData[offsetInShorts + i] = (short) (recorded % 4000 - 2000);
				}
				return count;
			}
		});
		translator = Host.launchTranslator(Language.English, Language.Spanish);
		host = (HostActivity) translator.getActivity();
		practice = Host.fragment(host, PracticeFragment.class);
		Host.translate(translator, "hello friend");
	}

	private void openPractice() throws Exception {
		host.getSupportActionBar().getTabAt(2).select();
		// One 10 ms step of the main looper, so the tab change posted by select has run before
		// Practice views are read.
		Host.waitFor(() -> true);
	}

	private View view(int id) {
		return Host.view(practice, id);
	}

	private void record() throws Exception {
		// Reset so the microphone gives a full RECORDED_SAMPLES again; the wait also needs the
		// recording toast, so stop never cuts a recording short.
		recorded = 0;
		view(R.id.learn_record).performClick();
		Host.waitFor(() -> "Recording...".equals(ShadowToast.getTextOfLatestToast()) && recorded == RECORDED_SAMPLES);
		view(R.id.learn_stop).performClick();
	}

	private String say(String transcript) throws Exception {
		Host.speechServer.setTranscript(transcript);
		record();
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return ((EditText) view(R.id.voice_output)).getText().toString();
	}

	private int verdict() {
		// The resource the verdict icon was made from: like_green for a match, dislike_red for
		// other words, like_black after no transcript.
		return shadowOf(((ImageView) view(R.id.pronunc_signal)).getDrawable()).getCreatedFromResId();
	}

	private int dialogsSaying(String message) {
		int count = 0;
		// getShownDialogs keeps every dialog shown in the test, so this count only rises;
		// String.valueOf makes a null message compare unequal.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.AlertDialog && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void listensToTheTranslationAndPauses() throws Exception {
		Host.click(translator, R.id.listen);
		Host.waitFor(() -> Host.view(translator, R.id.stop_listen).getVisibility() == View.VISIBLE);
		assertEquals(DataSource.toDataSource(TTS + "es&q=hola+amigo"), played.get(0));
		Host.click(translator, R.id.stop_listen);
		assertEquals(View.VISIBLE, Host.view(translator, R.id.listen).getVisibility());
		assertTrue(!translator.mediaPlayer.isPlaying());
	}

	@Test
	public void listensOnTheOpeningLanguagesThroughSpokenText() throws Exception {
		BYUTranslatorFragment opening = Host.launchTranslator(Language.Afrikaans, Language.Afrikaans);
		Host.translate(opening, "goeie more");
		Host.click(opening, R.id.listen);
		Host.waitFor(() -> played.size() == 1);
		assertEquals(DataSource.toDataSource(TTS + "af&q=goeie+more"), played.get(0));
	}

	@Test
	public void playsALongPhraseInPiecesOneAfterAnother() throws Exception {
		// This run is 93 characters; a space and the 9-letter dieciocho would make 103, at least
		// SoundInterface's limit of 100, so the phrase is cut there into two URLs.
		String first = "uno dos tres cuatro cinco seis siete ocho nueve diez once doce trece catorce quince dieciseis";
		Host.translate(translator, first + " dieciocho");
		Host.click(translator, R.id.listen);
		// The second source is noted only after the first has played its 500 ms, since each piece
		// is prepared when the one before ends.
		Host.waitFor(() -> played.size() == 2);
		assertEquals(DataSource.toDataSource(TTS + "es_ES&q=" + first.replace(' ', '+')), played.get(0));
		assertEquals(DataSource.toDataSource(TTS + "es_ES&q=dieciocho"), played.get(1));
		Host.waitFor(() -> Host.view(translator, R.id.listen).getVisibility() == View.VISIBLE);
	}

	@Test
	public void practiceHearsTheFittedPhrase() throws Exception {
		openPractice();
		ScreenFitTextView phrase = (ScreenFitTextView) view(R.id.translation);
		assertEquals("hola amigo", phrase.getText().toString());
		// The refitted size is above 40 px while hola, measured with the view's own paint, still
		// fits its layout's width, as ScreenFitTextView's no-word-wider-than-the-box rule
		// requires.
		assertTrue(phrase.getTextSize() > 40);
		assertTrue(phrase.getPaint().measureText("hola") <= view(R.id.translation_relative_layout).getWidth());
		view(R.id.learn_play).performClick();
		Host.waitFor(() -> view(R.id.learn_listen_stop).getVisibility() == View.VISIBLE);
		assertEquals(DataSource.toDataSource(TTS + "es_ES&q=hola+amigo"), played.get(0));
		view(R.id.learn_listen_stop).performClick();
		assertEquals(View.VISIBLE, view(R.id.learn_play).getVisibility());
	}

	@Test
	public void practiseSayingThePhraseIsJudged() throws Exception {
		Set<String> pairs = ConcurrentHashMap.newKeySet();
		// Each request of the speech channels passes the cookie handler, which notes its pair.
		CookieHandler.setDefault(new CookieManager() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
				// Keeps only the pair value of the query: from pair=42&x=1 the digits 42 are
				// noted.
				pairs.add(uri.getQuery().replaceAll(".*pair=([0-9]*).*", "$1"));
				return super.get(uri, headers);
			}
		});
		try {
			openPractice();
			// The transcript comes back as sent, and Hola, amigo! still matches hola amigo, so the
			// judging lets at least this case and punctuation pass.
			assertEquals("Hola, amigo!", say("Hola, amigo!"));
			assertEquals(R.drawable.like_green, verdict());
			say("hola");
		} finally {
			// Restored in finally so no later test passes through this handler.
			CookieHandler.setDefault(null);
		}
		// Up and down of one recognition share a pair, and each recognition has its own.
		assertEquals(2, pairs.size());
		assertFalse(pairs.contains("0"));
	}

	@Test
	public void otherWordsOrNoTranscriptAreNotAMatch() throws Exception {
		openPractice();
		assertEquals("hola amiga", say("hola amiga"));
		assertEquals(R.drawable.dislike_red, verdict());
		assertEquals("", say(null));
		assertEquals("Sound was not transcripted! Try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.like_black, verdict());

		// From a fresh start, where Practice first opens with nothing to practise, to a phrase in
		// another script.
		translator = Host.launchTranslator(Language.Russian, Language.Russian);
		host = (HostActivity) translator.getActivity();
		practice = Host.fragment(host, PracticeFragment.class);
		openPractice();
		assertFalse(view(R.id.learn_record).isClickable());
		host.getSupportActionBar().getTabAt(1).select();
		Host.translate(translator, "привет");
		openPractice();
		assertTrue(view(R.id.learn_record).isClickable());
		say("пока");
		assertEquals(R.drawable.dislike_red, verdict());
	}

	@Test
	public void noServerShowsOneDialogPerAttemptAndNoAnswerTimesOut() throws Exception {
		openPractice();
		Host.speechServer.stop();
		try {
			record();
			Host.waitFor(() -> dialogsSaying(NO_SERVER) == 1);
			record();
			Host.waitFor(() -> dialogsSaying(NO_SERVER) == 2);
			// A pause and a full idle let any late work post; the count staying at 2 shows one
			// dialog per attempt.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, dialogsSaying(NO_SERVER));

			// A server that takes the connection and never answers.
			ServerSocket silent = new ServerSocket(443);
			record();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertEquals("No response from the server. Check internet connection or try later",
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			silent.close();
			Host.waitFor(() -> dialogsSaying(NO_SERVER) == 3);
		} finally {
			// Restarted here because Host.startStandIns starts servers only while translateServer
			// is null, so a stopped speech server would stay down for later tests.
			Host.speechServer = SpeechServer.start(443, System.getProperty("javax.net.ssl.trustStore"),
					System.getProperty("javax.net.ssl.trustStorePassword"));
		}
	}

	@Test
	public void hearsTheRecordingDecoded() throws Exception {
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
		openPractice();
		say("hola amigo");
		view(R.id.learn_record_play).performClick();
		Host.waitFor(() -> heard.size() == RECORDED_SAMPLES * 2);
		byte[] pcm = heard.toByteArray();
		for (int i = 0; i < RECORDED_SAMPLES; i++) {
			// Little-endian 16-bit samples: the low byte is masked to 0..255 and the high byte
			// keeps its sign; sample 0 arrives as 0x30 then 0xF8, giving 0xF830, which is -2000.
			assertEquals(i % 4000 - 2000, (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
		}
	}
}
