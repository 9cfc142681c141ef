/*
 * Checks that the app opens on the Translation tab and comes back after being recreated. The first
 * test launches from the manifest, prints a text picture of the opening screen, and checks that
 * tabs and pager follow each other both ways. The second saves one activity's state, destroys it,
 * builds a new activity from that bundle and translates, confirming the Practice and History tabs
 * still get the result. describe and describeViews build the printed picture by walking the
 * Translation tab's views depth first.
 */
package cyneren.translator;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cyneren.translator.history.HistoryFragment;
import cyneren.translator.practice.PracticeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1; it also prints the opening screen, which is the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

	@Test
	public void opensOnTranslationTabAndTabsMoveThePager() throws Exception {
		HostActivity host = Host.launch();
		ActionBar bar = host.getSupportActionBar();
		ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
		// Printed before any assertion, so the picture appears even when one fails.
		System.out.println(describe(host));

		assertEquals(3, bar.getTabCount());
		assertEquals("History", bar.getTabAt(0).getText());
		assertEquals("Practice", bar.getTabAt(2).getText());
		// Index 1 is selected and shown in the pager at start.
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertEquals(1, pager.getCurrentItem());
		// Selecting a tab moves the pager, and moving the pager below selects the tab.
		bar.getTabAt(2).select();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	public void comesBackWhenAndroidRecreatesIt() throws Exception {
		Bundle saved = new Bundle();
		// The activity is built directly rather than through Host.launch, so the servers Host runs
		// are started by hand.
		Host.startStandIns();
		// The bundle filled here is what Android keeps across a recreation.
		Robolectric.buildActivity(HostActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup(saved).get();
		BYUTranslatorFragment translator = Host.fragment(host, BYUTranslatorFragment.class);
		Host.choose(translator, R.id.language1, Language.English);
		Host.choose(translator, R.id.language2, Language.Spanish);
		Host.translate(translator, "hello friend");
		host.getSupportActionBar().getTabAt(2).select();
		// The Practice tab shows the newest translation without any wait.
		assertEquals("hola amigo", ((TextView) Host.view(Host.fragment(host, PracticeFragment.class), R.id.translation)).getText().toString());
		host.getSupportActionBar().getTabAt(0).select();
		Host.waitFor(() -> ((ListView) Host.view(Host.fragment(host, HistoryFragment.class), R.id.listHistory)).getChildCount() == 1);
	}

	private static String describe(HostActivity host) {
		ActionBar bar = host.getSupportActionBar();
		StringBuilder screen = new StringBuilder("Opening screen of " + host.getTitle() + "\nTabs:");
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Only the selected tab's name is wrapped in brackets.
			screen.append(i == bar.getSelectedNavigationIndex() ? " [" + bar.getTabAt(i).getText() + "]" : " " + bar.getTabAt(i).getText());
		}
		View translator = Host.fragment(host, BYUTranslatorFragment.class).getView();
		describeViews(translator, screen);
		return screen.toString();
	}

	private static void describeViews(View view, StringBuilder screen) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id get an empty name, since looking up NO_ID's entry name would throw.
		String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		if (view instanceof Spinner) {
			screen.append("\nLanguage ").append(name).append(": ").append(((Spinner) view).getSelectedItem());
		} else if (view instanceof EditText) {
			screen.append("\nField ").append(name).append(": \"").append(((EditText) view).getText()).append("\" hint \"").append(((EditText) view).getHint()).append('"');
		} else if (view instanceof Button || view instanceof ImageButton) {
			// An ImageButton has no text, so its id name is printed.
			screen.append("\nButton ").append(view instanceof Button ? ((Button) view).getText() : name).append(view.isEnabled() ? " enabled" : " disabled");
		} else if (view instanceof TextView) {
			screen.append("\nLabel: ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describeViews(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
