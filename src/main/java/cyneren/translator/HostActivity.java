/*
 * Hosts three pages (history, translation and practice) in a ViewPager tied to action bar tabs,
 * and relays work between them. Each fragment registers itself through onCallingActivity with its
 * id, filling mHistory, mBYUTranslator or mPractice; the practice refresh, history replay and
 * speech results reach the fragments only through these fields. Speech input goes out through
 * startActivityForResult, and its first result is put into the translator's input and translated.
 * A history DAO is opened in onCreate and closed in onDestroy, and the options menu builds a
 * feedback email with device details.
 */
package cyneren.translator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import cyneren.translator.adapter.TabsPagerAdapter;
import cyneren.translator.history.History;
import cyneren.translator.history.HistoryFragment;
import cyneren.translator.history.dao.HistoryDao;
import cyneren.translator.listeners.ActivtyCallerListener;
import cyneren.translator.practice.PracticeFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class HostActivity extends ActionBarActivity implements ActionBar.TabListener, ActivtyCallerListener {
	/**
	 * Index of "Translation" in tabs; the tab order there is also the page order the tab and page
	 * listeners use.
	 */
	private static final int TRANSLATOR_TAB = 1;
	int androidSDKVersion = Build.VERSION.SDK_INT;
	/**
	 * Below this API level the title and home icon are hidden and the tabs are embedded into the
	 * bar.
	 */
	int HIDE_ACTIONBAR_FROM = Build.VERSION_CODES.HONEYCOMB;

	private ViewPager viewPager;
	private TabsPagerAdapter mTabsAdapter;
	private ActionBar actionBar;
	/**
	 * Positions 0, 1 and 2 here line up with the pager pages and with the FRAGMENT_ID values
	 * switched on in onCallingActivity.
	 */
	private String[] tabs = { "History", "Translation", "Practice" };
	private HistoryDao daoHistory;
	private BYUTranslatorFragment mBYUTranslator;
	private HistoryFragment mHistory;
	private PracticeFragment mPractice;
	private static final int RESULT_HISTORY = 1;
	private static final int RESULT_SPEECH = 2;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Context context;

	private static String appVersion;
	private static final String LABEL1 = "Feedback BYUTranslate Android";
	private static final String LABEL2 = "Send Feedback:";
	private static final String EMAIL_ADDRESS = "feedback@translator.example";
	private static final String TEXT_TECHNICAL_INFO = "---Technical Information---";
	private static String bodyMessage = TEXT_TECHNICAL_INFO;
	private static final String TEXT_WRITE_FEEDBACK = "---Write your feedback down here---";
	private static final String TEXT_APP_VERSION = "BYUTranslate version: ";
	private static final String TEXT_ANDROID_VERSION = "Android version: ";
	private static final String TEXT_ANDROID_SDK_VERSION = "Android SDK version: ";
	private static final String androidVersion = android.os.Build.VERSION.RELEASE;
	private static final String deviceModel = "Device model: " + android.os.Build.MANUFACTURER + " - "
			+ android.os.Build.MODEL;

	/**
	 * Set only below the API level above; it makes forceTabs run at setup and on every
	 * configuration change.
	 */
	private boolean noActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_host_layout);
		context = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		// context and editor are both used during setup, so they are assigned first.
		setup();
	}

	private void setup() {
		initViewPage();
		initArbitrarVar();
	}

	private void initViewPage() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getSupportActionBar();
		mTabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), context);

		if (Build.VERSION.SDK_INT < HIDE_ACTIONBAR_FROM) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			noActionBar = true;
			// The flag is also stored under "noActionBar" in the default preferences, written at
			// once with commit.
			editor.putBoolean("noActionBar", noActionBar);
			editor.commit();
		}
		viewPager.setAdapter(mTabsAdapter);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		// Swiping a page selects the matching tab, and onTabSelected sets the page for a tapped
		// tab; each side sets the position the other already shows.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Opens on the translation page rather than history.
		viewPager.setCurrentItem(TRANSLATOR_TAB);

		if (noActionBar) {
			forceTabs();
		}
	}

	private void initArbitrarVar() {
		daoHistory = new HistoryDao(this);
		daoHistory.open();
		// Hardware volume keys adjust media volume while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onDestroy() {
		// Frees the DAO opened in initArbitrarVar and the media players held by the practice and
		// translator fragments before the activity goes away.
		daoHistory.close();
		if (mPractice.mediaPlayer != null) {
			mPractice.mediaPlayer.release();
		}
		if (mBYUTranslator.mediaPlayer != null) {
			mBYUTranslator.mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts an analytics session that onStop ends, so each start is paired with a stop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public void onCallingActivity(Intent intent) {
		startActivityForResult(intent, RESULT_SPEECH);
	}

	@Override
	public void onCallingActivity(History hist) {
		// Shows the translation page first, then has the translator fragment run the stored entry.
		viewPager.setCurrentItem(TRANSLATOR_TAB);
		mBYUTranslator.translate(hist);
	}

	/**
	 * fragmentId is the fragment's FRAGMENT_ID, which equals its tab position. Other values are
	 * ignored.
	 */
	@Override
	public void onCallingActivity(Fragment fragment, int fragmentId) {
		switch (fragmentId) {
		case HistoryFragment.FRAGMENT_ID:
			mHistory = (HistoryFragment) fragment;
			break;
		case BYUTranslatorFragment.FRAGMENT_ID:
			mBYUTranslator = (BYUTranslatorFragment) fragment;
			break;
		case PracticeFragment.FRAGMENT_ID:
			mPractice = (PracticeFragment) fragment;
			break;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		switch (tab.getPosition()) {
		case 0:
			if (mHistory != null) {
				mHistory.updateHistoryView();
			}
			break;
		case 2:
			// The practice page gets the phrase from the translator's output field, falling back
			// to the getGoogle view's text when that is empty, together with getASR of the second
			// language and the sound path.
			String phrase = mBYUTranslator.getByuTranslator().getText().toString();
			String language = mBYUTranslator.getTransInter().getLanguage2().getASR();
			String soundPath = mBYUTranslator.getTransInter().getSoundPath();
			if (phrase.equals("")) {
				phrase = mBYUTranslator.getGoogle().getText().toString();
			}
			mPractice.updatePracticeView(phrase, language, soundPath);
			break;
		}
		// Keeps the pager on the tapped tab for every position, including 1, which needs no
		// refresh.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_Feedback:
			Intent Email = new Intent(Intent.ACTION_SEND);
			Email.setType("text/email");
			Email.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL_ADDRESS });
			Email.putExtra(Intent.EXTRA_SUBJECT, LABEL1);
			Email.putExtra(Intent.EXTRA_TEXT, emailBodyMessage());
			startActivity(Intent.createChooser(Email, LABEL2));
			break;
		default:
			break;
		}

		// The feedback case still falls through to the base handling, and that result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_HISTORY:
			if (resultCode == RESULT_OK) {
				History history = (History) data.getSerializableExtra("history");
			}
			break;
		case RESULT_SPEECH:
			if (resultCode == RESULT_OK && null != data) {
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				EditText input = mBYUTranslator.getInput();
				// Only the first entry of the returned list is used; it replaces the input text
				// before translate runs.
				input.setText(text.get(0));
				mBYUTranslator.setInput(input);
				mBYUTranslator.translate();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (noActionBar) {
			forceTabs();
		}

	}

	public void forceTabs() {
		// embed the tabs into the action bar through reflection
		try {
			// getDeclaredMethod only looks on the bar's own runtime class; if the method is not
			// there or the call fails, the exception is dropped and the tabs stay as laid out.
			Method setHasEmbeddedTabsMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(actionBar, true);
		} catch (final Exception e) {
		}
	}

	private String emailBodyMessage() {
		try {
			// If the lookup fails, appVersion keeps its last value, which prints as null in the
			// text until a lookup has succeeded.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Rebuilt on each call: the header, Android release, SDK level, app version and device
		// model on separate lines, then three line breaks before the prompt line the user writes
		// under.
		bodyMessage = TEXT_TECHNICAL_INFO + "\n" + TEXT_ANDROID_VERSION + androidVersion + "\n" + TEXT_ANDROID_SDK_VERSION
				+ androidSDKVersion + "\n" + TEXT_APP_VERSION + appVersion + "\n" + deviceModel + "\n\n\n" + TEXT_WRITE_FEEDBACK + "\n";
		return bodyMessage;
	}
}
