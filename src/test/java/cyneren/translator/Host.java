package cyneren.translator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.SpeechServer;
import stubs.TranslateServer;

/**
 * Starts the app as Android does, from the manifest's launcher entry, with the server stand-ins of
 * stubs/ running, and waits for its background work the way a user waits for the screen.
 */
public final class Host {
	static TranslateServer translateServer;
	static SpeechServer speechServer;

	static synchronized void startStandIns() throws Exception {
		if (translateServer == null) {
			translateServer = TranslateServer.start(80, TranslateServer.GLOSSARY);
			speechServer = SpeechServer.start(443, System.getProperty("javax.net.ssl.trustStore"),
					System.getProperty("javax.net.ssl.trustStorePassword"));
		}
	}

	static HostActivity launch() throws Exception {
		startStandIns();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> activity = Class.forName(launcher.getComponent().getClassName());
		return (HostActivity) Robolectric.buildActivity(activity.asSubclass(HostActivity.class), launcher).setup().get();
	}

	/** Launches the app with its Translation tab set to translate from one language into another. */
	static BYUTranslatorFragment launchTranslator(Language from, Language to) throws Exception {
		BYUTranslatorFragment translator = fragment(launch(), BYUTranslatorFragment.class);
		choose(translator, R.id.language1, from);
		choose(translator, R.id.language2, to);
		return translator;
	}

	/** Lets the host's MediaPlayer play any source for half a second; the list notes each source. */
	static List<DataSource> notePlayedSounds() {
		List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		return played;
	}

	static <T extends Fragment> T fragment(HostActivity host, Class<T> type) {
		for (Fragment f : host.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static View view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	/** Picks a language in a spinner of the Translation tab, as a user does, and waits for its listener. */
	static void choose(BYUTranslatorFragment translator, int spinner, Language language) throws Exception {
		((Spinner) view(translator, spinner)).setSelection(language.ordinal());
		waitFor(() -> new LanguagePreferences(translator.getContext()).getLangPreference(spinner == R.id.language1 ? 1 : 2) == language.ordinal());
	}

	/** Clicks an enabled control of the Translation tab and waits for any translation it starts. */
	static void click(BYUTranslatorFragment translator, int id) throws Exception {
		assertTrue(view(translator, id).isEnabled());
		view(translator, id).performClick();
		waitFor(() -> view(translator, R.id.loadingBar_output).getVisibility() != View.VISIBLE);
	}

	static void translate(BYUTranslatorFragment translator, String phrase) throws Exception {
		((EditText) view(translator, R.id.text)).setText(phrase);
		click(translator, R.id.go);
	}

	/** Runs the main looper, 10 ms of its clock a step, until the condition holds; ten seconds at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}
}
