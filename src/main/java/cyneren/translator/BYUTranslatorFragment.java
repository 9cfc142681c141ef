/*
 * Drives a translation screen: a typed or dictated phrase goes to TranslateInterface, which
 * answers asynchronously through onTranslationOver with one text for the byuTranslator field, one
 * for the google field and an approved flag. The results are shown, and while online they are
 * saved to the HistoryDao; offline, translate looks the phrase up in that history instead. Both
 * result fields stay read-only until an edit button restores the KeyListener kept in their view
 * tag, and edits, approvals, ratings and recordings go back through TranslateInterface, Recorder
 * and SoundInterface, which report completion on this class's listener methods. The context must
 * be set before onCreateView runs setUp, and it must implement ActivtyCallerListener.
 */
package cyneren.translator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import cyneren.translator.database.TranslateInterface;
import cyneren.translator.history.History;
import cyneren.translator.history.dao.HistoryDao;
import cyneren.translator.listeners.ActivtyCallerListener;
import cyneren.translator.listeners.EndPlayingSoundProcessListener;
import cyneren.translator.listeners.EndTranslateProcessListener;
import cyneren.translator.listeners.EndUploadNewPhraseProcessListener;
import cyneren.translator.listeners.EndUploadNewSoundProcessListener;
import cyneren.translator.listeners.RateSelectionListener;
import cyneren.translator.practice.PracticeFragment;
import cyneren.translator.quickaction.RateQuickAction;
import cyneren.translator.sound.database.Recorder;
import cyneren.translator.sound.database.SoundInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Implements the five listener interfaces so that TranslateInterface, Recorder, SoundInterface and
 * RateQuickAction, all built with this fragment as their listener, report their results back here.
 */
public class BYUTranslatorFragment extends Fragment implements
		EndTranslateProcessListener, EndUploadNewPhraseProcessListener,
		EndUploadNewSoundProcessListener, EndPlayingSoundProcessListener,
		RateSelectionListener {

	/**
	 * Passed to the host activity in onCallingActivity so it can tell which fragment registered.
	 */
	public static final int FRAGMENT_ID = 1;
	private Context context;
	/**
	 * view is the inflated root; the option bars and edit expansion panels swap places whenever a
	 * result field enters or leaves edit mode.
	 */
	private View view, byuTranslatorOptions, googleOptions, editExpansion,
			googleEditExpansion;
	private Intent transIntent;
	private LanguagePreferences langPref;
	private RelativeLayout outputView;
	private ImageButton listen, pauseListen, rate, approve, editBYUTranslator,
			editGoogle, enterGoogle, cancelGoogle, enter, cancel, record,
			eraseSound, play;
	private Spinner lang_select1, lang_select2;
	private TextView byuTranslatorTranslateLbl, googleTranslateLbl;
	private EditText input, byuTranslator, google;
	private Button erase, search, swap, voiceSearch;
	private TranslateInterface transInter;
	private ActivtyCallerListener activityCallerListener;
	private Recorder recorder;
	private SoundInterface soundInter;
	/**
	 * Last shown translations and the last input sent online; cancel and unchanged edits restore
	 * from them, and an edit counts as new only when it differs from them.
	 */
	private String origOutputBYUTranslator, origOutputGoogle, origInput;
	/**
	 * Set true only when a recording is stopped in recordClicked; cleared by erase, cancel, the
	 * fullscreen menu item and onUploadNewPhraseOver.
	 */
	private boolean canUploadSound;
	private ProgressBar loadingBarOutput, loadingBarSound;
	private RateQuickAction rateQA;
	/**
	 * Set by onPlayingSoundOver when playback starts, so pauseListenClicked can pause it.
	 */
	public MediaPlayer mediaPlayer;
	private HistoryDao daoHistory;
	/**
	 * One History object is reused for every history write in onTranslationOver; its fields are
	 * overwritten each time.
	 */
	private History historyPOJO = new History();

	// ---------- STRINGS --------------//
	private static final String MESSAGE1 = "Database uploaded.";
	private static final String MESSAGE2 = "Phrase uploaded to database.";
	private static final String MESSAGE3 = "Attention! Your device does not support Speech to Text";
	private static final String MESSAGE4 = "Translation is not available in offline mode";
	private static final String MESSAGE5 = "Preparing...";
	private static final String MESSAGE6 = "Some translations may not be available";
	private static final String TITLE1 = "No internet connection";
	private static final String BUTTON = "OK";

	/**
	 * The context given here is replaced by whatever onAttach later receives.
	 */
	public BYUTranslatorFragment(Context c) {
		this.context = c;
	}

	/**
	 * Android recreates the fragment through this constructor; onAttach then gives it the
	 * hosting activity.
	 */
	public BYUTranslatorFragment() {
	}

	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		// Every helper built in setUp takes this context, and initArbitraryVar casts it to
		// ActivtyCallerListener.
		this.context = c;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment would never get onCreateOptionsMenu or the fullscreen menu
		// item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		// daoHistory is created in initArbitraryVar, so this assumes onCreateView has run.
		daoHistory.close();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.translator_layout, container, false);
		// setUp runs on every inflation, so each new view gets fresh helpers and listeners.
		setUp();
		return view;
	}

	/**
	 * The order matters: views must be looked up before their state is set, and the helpers must
	 * exist before listeners that call them can fire.
	 */
	private void setUp() {
		initLayoutVar();
		initAssetData();
		initArbitraryVar();
		initListeners();
		defineButtonActions();
	}

	public void initLayoutVar() {
		lang_select1 = (Spinner) view.findViewById(R.id.language1);
		lang_select2 = (Spinner) view.findViewById(R.id.language2);
		listen = (ImageButton) view.findViewById(R.id.listen);
		pauseListen = (ImageButton) view.findViewById(R.id.stop_listen);
		rate = (ImageButton) view.findViewById(R.id.rate);
		approve = (ImageButton) view.findViewById(R.id.output_relative_layout);
		editBYUTranslator = (ImageButton) view.findViewById(R.id.edit);
		editGoogle = (ImageButton) view.findViewById(R.id.edit_google);
		enterGoogle = (ImageButton) view.findViewById(R.id.google_enter);
		cancelGoogle = (ImageButton) view.findViewById(R.id.google_cancel);
		enter = (ImageButton) view.findViewById(R.id.enter);
		cancel = (ImageButton) view.findViewById(R.id.cancel);
		record = (ImageButton) view.findViewById(R.id.record);
		eraseSound = (ImageButton) view.findViewById(R.id.erase_sound);
		play = (ImageButton) view.findViewById(R.id.play);
		erase = (Button) view.findViewById(R.id.erase);
		search = (Button) view.findViewById(R.id.go);
		swap = (Button) view.findViewById(R.id.swap);
		voiceSearch = (Button) view.findViewById(R.id.go_speech_to_text);
		byuTranslatorOptions = view
				.findViewById(R.id.byutranslator_options);
		editExpansion = view.findViewById(R.id.edit_expansion);
		googleOptions = view.findViewById(R.id.google_options);
		googleEditExpansion = view
				.findViewById(R.id.google_edit_expansion);
		byuTranslator = (EditText) view
				.findViewById(R.id.byutranslator_translation);
		google = (EditText) view.findViewById(R.id.google_translate);
		input = (EditText) view.findViewById(R.id.text);
		outputView = (RelativeLayout) view.findViewById(R.id.output_view);
		loadingBarOutput = (ProgressBar) view
				.findViewById(R.id.loadingBar_output);
		loadingBarSound = (ProgressBar) view.findViewById(R.id.loadingBar_sound);
		byuTranslatorTranslateLbl = (TextView) view
				.findViewById(R.id.byutranslator_translate_lbl);
		googleTranslateLbl = (TextView) view
				.findViewById(R.id.google_translate_lbl);
	}

	public void initAssetData() {
		byuTranslator.setFocusable(false);
		// The KeyListener is stored in the tag and then removed, which makes the field read-only;
		// editClicked and googleEditClicked restore it from the tag, so the tag must keep holding
		// it.
		byuTranslator.setTag(byuTranslator.getKeyListener());
		byuTranslator.setKeyListener(null);

		google.setFocusable(false);
		google.setTag(google.getKeyListener());
		google.setKeyListener(null);

		// No translation exists yet, so every action on the result area starts disabled.
		listen.setEnabled(false);
		listen.setEnabled(false);
		rate.setEnabled(false);
		editBYUTranslator.setEnabled(false);
		approve.setEnabled(false);
		editGoogle.setEnabled(false);

		// input keeps its listener but a copy is kept in the tag, because the edit modes remove it
		// from input and the reset methods put it back.
		input.setTag(input.getKeyListener());
		outputView.setVisibility(View.INVISIBLE);

		erase.setEnabled(false);
		// erase starts disabled; afterTextChanged uses its enabled state to track whether input is
		// empty.
		erase.setSelected(true);

		play.setEnabled(false);

		loadingBarSound.setVisibility(View.INVISIBLE);
		search.setVisibility(View.INVISIBLE);

		// The quick action gets this fragment as its RateSelectionListener, so choices arrive in
		// onRateSelected.
		rateQA = new RateQuickAction(context, this);

		pauseListen.setVisibility(View.INVISIBLE);

	}

	public void initArbitraryVar() {
		FlagSpinnerAdapter fsa = new FlagSpinnerAdapter(context,
				R.layout.spinnerlayout);
		fsa.setDropDownViewResource(R.layout.flag_spinner);
		lang_select1.setAdapter(fsa);
		lang_select2.setAdapter(fsa);
		transIntent = new Intent().setClass(context,
				BigTranslationActivity.class);
		langPref = new LanguagePreferences(context);
		// Stored preferences are spinner positions used directly as indexes into
		// Language.values(), so the adapter's order must match the enum's order.
		int l1 = langPref.getLangPreference(1);
		int l2 = langPref.getLangPreference(2);
		transInter = new TranslateInterface(context, Language.values()[l1],
				Language.values()[l2], this, this);
		recorder = new Recorder(context, this);
		soundInter = new SoundInterface(context, this);
		lang_select1.setSelection(l1, false);
		lang_select2.setSelection(l2, false);
		origOutputBYUTranslator = "";
		origOutputGoogle = "";
		canUploadSound = false;
		daoHistory = new HistoryDao(context);
		daoHistory.open();
		historyPOJO = new History();
		// Warns once at setup when there is no network; translations then come only from history.
		this.internetConnectionWarning();
		// Throws ClassCastException if the host activity does not implement ActivtyCallerListener.
		activityCallerListener = (ActivtyCallerListener) context;
		activityCallerListener.onCallingActivity(this, FRAGMENT_ID);
	}

	public void initListeners() {
		// Maps the displayed item text to the Language whose description matches; the item view
		// must be a TextView. If nothing matches, neither the language nor the preference changes.
		// Changing the source language does not translate again.
		lang_select1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String select = ((TextView) view).getText().toString();
				Language[] langs = Language.values();
				for (Language l : langs) {
					if (select.equals(l.getLangDescr())) {
						transInter.setLanguage1(l);
						langPref.saveInfo(1, pos);
						break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Same matching as the source spinner, but a new target language triggers translate(),
		// which does nothing for empty input.
		lang_select2.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String select = ((TextView) view).getText().toString();
				Language[] langs = Language.values();
				for (Language l : langs) {
					if (select.equals(l.getLangDescr())) {
						transInter.setLanguage2(l);
						langPref.saveInfo(2, pos);
						translate();
						break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Keeps the buttons in step with whether input is empty: empty shows the voice button,
		// non-empty shows search.
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					erase.setEnabled(false);
					search.setVisibility(View.INVISIBLE);
					voiceSearch.setVisibility(View.VISIBLE);
				} else {
					// erase's enabled state marks the empty to non-empty change, so the visibility
					// swap runs once per change rather than on every keystroke.
					if (!erase.isEnabled()) {
						search.setVisibility(View.VISIBLE);
						voiceSearch.setVisibility(View.INVISIBLE);
						erase.setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		// Only the IME search action translates and reports the event as handled; other actions
		// fall through to default handling.
		input.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					translate();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Connects each button to its handler; the handlers below hold the logic.
	 */
	public void defineButtonActions() {
		swap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				swapClicked();
			}
		});
		erase.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				eraseClicked();
			}
		});

		voiceSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goSpeechToTextClicked();
			}
		});
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goClicked();
			}
		});

		listen.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listenClicked();
			}
		});

		rate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rateClicked(v);
			}
		});

		editBYUTranslator.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editClicked();
			}
		});

		enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enterClicked();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelClicked();
			}
		});
		record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				recordClicked();
			}

		});

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playClicked();
			}
		});

		pauseListen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseListenClicked();
			}
		});

		eraseSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseSoundClicked();
			}
		});

		approve.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				approveClicked();
			}
		});

		editGoogle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				googleEditClicked();
			}
		});
		enterGoogle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				googleEnterClicked();
			}
		});
		cancelGoogle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				googleCancelClicked();
			}
		});
	}

	/**
	 * Swaps the spinner positions and also swaps the languages in transInter directly.
	 */
	private void swapClicked() {
		int i = lang_select1.getSelectedItemPosition();
		lang_select1.setSelection(lang_select2.getSelectedItemPosition());
		lang_select2.setSelection(i);
		Language swap = transInter.getLanguage1();
		transInter.setLanguage1(transInter.getLanguage2());
		transInter.setLanguage2(swap);
	}

	/**
	 * Picks the audio source in three steps. A stored sound path from transInter wins. Otherwise
	 * the byuTranslator text is used, or the google text when it is empty. A phrase under 100
	 * characters becomes a text-to-speech request URL, and a longer one (for example 120
	 * characters) goes to SoundInterface with the target language's ASR code. The loading bar
	 * shown first is cleared by onPlayingSoundOver.
	 */
	private void listenClicked() {
		try {
			this.loadBarSound();
			if (transInter.getSoundPath().length() > 0) {
				soundInter.execute(transInter.getSoundPath());
			} else {
				String phrase;
				if (byuTranslator.getText().toString().length() != 0)
					phrase = byuTranslator.getText().toString();
				else
					phrase = google.getText().toString();
				if (phrase.length() < 100) {
					// Both the language code and the phrase are URL-encoded as UTF-8 before being
					// put into the query string.
					String url = "http://translate.google.com/translate_tts?ie=UTF-8&tl="
							+ URLEncoder.encode(transInter.getLanguage2()
									.getTrans(), "UTF-8")
							+ "&q="
							+ URLEncoder.encode(phrase, "UTF-8");
					soundInter.execute(url);
				} else {
					soundInter.execute(phrase, transInter.getLanguage2().getASR());
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	/**
	 * Sends the shown translation (google's text when byuTranslator is empty), the target ASR code
	 * and the stored sound path as extras named phrase, language and soundPath.
	 */
	public void learnClicked(View v){
		Intent myIntent = new Intent().setClass(context, PracticeFragment.class);
		if(byuTranslator.length()==0)
			myIntent.putExtra("phrase", google.getText().toString());
		else
			myIntent.putExtra("phrase", byuTranslator.getText().toString());
		myIntent.putExtra("language", transInter.getLanguage2().getASR());
		myIntent.putExtra("soundPath", transInter.getSoundPath());
		context.startActivity(myIntent);
	}

	private void rateClicked(View v) {
		rateQA.show(v);
	}

	/**
	 * Restores the key listener saved in the tag and puts the cursor at the end of the text. The
	 * options bar is then swapped for the edit panel, and input is locked until resetEditExpansion
	 * unlocks it.
	 */
	private void editClicked() {
		byuTranslator.setFocusableInTouchMode(true);
		byuTranslator.setFocusable(true);
		byuTranslator.requestFocus();
		byuTranslator.setKeyListener((KeyListener) byuTranslator.getTag());
		byuTranslator.setSelection(byuTranslator.getText().length());

		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.edit_expansion_show);
		editExpansion.setVisibility(View.VISIBLE);
		editExpansion.startAnimation(anim);
		anim = AnimationUtils.loadAnimation(context, R.anim.options_hide);
		byuTranslatorOptions.startAnimation(anim);
		byuTranslatorOptions.setVisibility(View.GONE);
		input.setFocusable(false);
		input.setKeyListener(null);
	}

	/**
	 * Toggles recording. Stopping calls recorder.onRecord on the UI thread, re-enables play and
	 * enter, and marks the clip for upload. Starting disables play and enter until the clip is
	 * stopped and runs onRecord in the Record task behind a progress dialog.
	 */
	public void recordClicked() {
		if (recorder.isRecording()) {
			record.setImageResource(R.drawable.record_red);
			play.setEnabled(true);
			record.setEnabled(true);
			enter.setEnabled(true);
			recorder.onRecord();
			canUploadSound = true;
		} else {
			record.setImageResource(R.drawable.stop_grey);
			play.setEnabled(false);
			enter.setEnabled(false);
			new Record().execute();
		}
	}

	public void playClicked() {
		FlurryAgent.logEvent("Play Sound Recording");
		recorder.play();
	}

	/**
	 * Does nothing until onPlayingSoundOver has provided a player.
	 */
	public void pauseListenClicked() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			listen.setVisibility(View.VISIBLE);
			pauseListen.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The clip is discarded only by clearing canUploadSound, so no upload will include it; play is
	 * disabled again.
	 */
	public void eraseSoundClicked() {
		record.setEnabled(true);
		play.setEnabled(false);
		canUploadSound = false;
	}

	/**
	 * If the text is unchanged or empty, the original is restored, and only a pending recording is
	 * uploaded against it; with no recording the edit panel stays open. For example, clearing the
	 * text puts the original back. Changed text is submitted as a new phrase paired with origInput
	 * and becomes the new original, and the panel closes before translating again.
	 */
	private void enterClicked() {
		String editText = byuTranslator.getText().toString();
		if (editText.equals(origOutputBYUTranslator) || editText.equals("")) {
			byuTranslator.setText(origOutputBYUTranslator);
			if (canUploadSound) {
				recorder.upload(byuTranslator.getText().toString(), transInter
						.getLanguage2().getLangId(), input.getText()
						.toString(), transInter.getLanguage1().getLangId());
				Toast.makeText(context, MESSAGE1, Toast.LENGTH_SHORT).show();
				this.resetEditExpansion(false);
				this.translate();
			}
		} else {
			try {
				transInter.submitNewPhrase(editText, origInput);
				origOutputBYUTranslator = editText;
				Toast.makeText(context, MESSAGE1, Toast.LENGTH_SHORT).show();
				this.resetEditExpansion(false);
				this.translate();
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Stops any recording in progress, reverts the text, drops any pending clip and closes the
	 * edit panel with the options bar shown again.
	 */
	public void cancelClicked() {
		if (recorder.isRecording()) {
			record.setImageResource(R.drawable.record);
			recorder.onRecord();
		} else {
			record.setEnabled(true);
			play.setEnabled(false);
		}
		byuTranslator.setText(origOutputBYUTranslator);
		canUploadSound = false;
		resetEditExpansion(true);
	}

	/**
	 * The edit panel becomes GONE only when its hide animation ends; showBYUOptions decides
	 * whether the options bar returns then. The listener is attached right after startAnimation,
	 * which still works because the animation begins on a later frame.
	 */
	public void resetEditExpansion(final boolean showBYUOptions) {
		byuTranslator.setFocusable(false);
		byuTranslator.setKeyListener(null);
		enter.setEnabled(true);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.edit_expansion_hide);
		editExpansion.startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (showBYUOptions)
					byuTranslatorOptions.setVisibility(View.VISIBLE);
				editExpansion.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		anim = AnimationUtils.loadAnimation(context, R.anim.options_show);
		byuTranslatorOptions.startAnimation(anim);
		input.setFocusableInTouchMode(true);
		input.setFocusable(true);
		// Gives input back the listener stored in its tag during initAssetData, which undoes the
		// lock set by editClicked.
		input.setKeyListener((KeyListener) input.getTag());
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard left open by editing the result field.
		inputMgr.hideSoftInputFromWindow(byuTranslator.getWindowToken(), 0);
	}

	/**
	 * Submits the google text as the accepted phrase for origInput, with the extra true flag, then
	 * translates again to refresh the buttons.
	 */
	public void approveClicked() {
		try {
			transInter.submitNewPhrase(google.getText().toString(), origInput,
					true);
		} catch (UnsupportedEncodingException e) {
		}
		this.translate();
		Toast.makeText(context, MESSAGE2, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as editClicked, but for the google field and its panel; the cursor position is left as
	 * it is.
	 */
	public void googleEditClicked() {
		google.setFocusableInTouchMode(true);
		google.setFocusable(true);
		google.requestFocus();
		google.setKeyListener((KeyListener) google.getTag());

		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.edit_expansion_show);
		googleEditExpansion.setVisibility(View.VISIBLE);
		googleEditExpansion.startAnimation(anim);
		anim = AnimationUtils.loadAnimation(context, R.anim.options_hide);
		googleOptions.startAnimation(anim);
		googleOptions.setVisibility(View.GONE);
		input.setFocusable(false);
		input.setKeyListener(null);
	}

	/**
	 * Works like enterClicked but never uploads sound, and always closes the google panel, even
	 * when nothing changed.
	 */
	public void googleEnterClicked() {
		String editText = google.getText().toString();
		if (editText.equals(origOutputGoogle) || editText.equals("")) {
			google.setText(origOutputGoogle);
		} else {
			try {
				transInter.submitNewPhrase(editText, origInput);
			} catch (UnsupportedEncodingException e) {
			}
			origOutputGoogle = editText;
			Toast.makeText(context, MESSAGE1, Toast.LENGTH_SHORT).show();
			this.translate();
		}
		resetGoogleExpansion();
	}

	public void googleCancelClicked() {
		google.setText(origOutputGoogle);
		resetGoogleExpansion();
	}

	/**
	 * Unlike resetEditExpansion, visibility changes right away instead of waiting for the
	 * animation to end.
	 */
	public void resetGoogleExpansion() {
		google.setFocusable(false);
		google.setKeyListener(null);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.edit_expansion_hide);
		googleEditExpansion.startAnimation(anim);
		googleEditExpansion.setVisibility(View.GONE);
		anim = AnimationUtils.loadAnimation(context, R.anim.options_show);
		googleOptions.startAnimation(anim);
		googleOptions.setVisibility(View.VISIBLE);
		input.setFocusableInTouchMode(true);
		input.setFocusable(true);
		input.setKeyListener((KeyListener) input.getTag());
		InputMethodManager inputMgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(google.getWindowToken(), 0);
	}

	private void goClicked() {
		translate();
	}
	
	/**
	 * Builds a speech recognition intent in the source language's ASR code, with its description
	 * as the prompt. The host activity starts it, so it handles the result too.
	 */
	private void goSpeechToTextClicked(){
		String inputLang = transInter.getLanguage1().getASR();
		String languageDescription = transInter.getLanguage1().getLangDescr();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, inputLang);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, inputLang);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				languageDescription);
		try{
			activityCallerListener.onCallingActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast t = Toast.makeText(context.getApplicationContext(),
					MESSAGE3, Toast.LENGTH_LONG);
			t.show();
		}
	}

	/**
	 * Clearing the text also makes the TextWatcher disable erase and show the voice button again.
	 */
	private void eraseClicked() {
		input.setText("");
		outputView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.translator_menu, menu);
	}

	/**
	 * Opens the shown translation (google's when byuTranslator is empty) full screen, and does
	 * nothing when both are empty. A recording still running is stopped and its clip discarded
	 * first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_FullscreenTranslation:
			transIntent = new Intent().setClass(context,
					BigTranslationActivity.class);
			String translation = byuTranslator.getText().toString();
			if (translation.length() == 0)
				translation = google.getText().toString();
			if (translation.length() > 0) {
				if (recorder.isRecording()) {
					record.setImageResource(R.drawable.record_red);
					play.setEnabled(false);
					record.setEnabled(true);
					enter.setEnabled(true);
					recorder.onRecord();
					canUploadSound = false;
				}
				transIntent.putExtra("translation", translation);
				startActivity(transIntent);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Empty input only hides the keyboard. Online, the phrase is sent and stored as origInput, and
	 * the loading state is shown until onTranslationOver. Offline, the phrase and saved target
	 * position are looked up in history, where an id of 0 means not found. A hit goes through
	 * onTranslationOver as unapproved, then blockButtons turns off actions that need the network.
	 */
	public void translate() {
		if (!input.getText().toString().equals("")) {
			if (this.isOnline()) {
				transInter.execute(input.getText().toString());
				origInput = input.getText().toString();
				hideOutput();
			} else {
				String srcPhrase = input.getText().toString();
				int languageTo = langPref.getLangPreference(2);
				// onTranslationOver closes the DAO after each online translation.
				daoHistory.open();
				long idRegister = daoHistory.existTranslation(srcPhrase,
						languageTo);
				if (idRegister != 0) {
					History translation = (History) daoHistory
							.retrieveTranslation(idRegister);
					String out_byu = translation.getByuTranslation();
					String out_google = translation.getGoogleTranslation();
					boolean approved = false;
					this.onTranslationOver(out_byu, out_google, approved);
					this.blockButtons();
				} else {
					this.blockButtons();
					google.setText("");
					byuTranslator.setText("");
					Toast.makeText(context, MESSAGE4, Toast.LENGTH_LONG).show();
				}
			}
		}
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	/**
	 * Replays a history entry. When its target matches the saved preference, it translates
	 * directly; otherwise it changes the target spinner, whose listener does the translating,
	 * since a Spinner does not fire onItemSelected for an unchanged selection.
	 */
	public void translate(History history) {
		if (history != null) {
			input.setText(history.getSrcPhrase());
			lang_select1.setSelection(history.getFrom(), false);
			int currentLang2 = langPref.getLangPreference(2);
			if (currentLang2 == history.getTo())
				this.translate();
			else
				lang_select2.setSelection(history.getTo(), false);
		}
	}

	@Override
	public void onUploadNewPhraseOver() {
		if (canUploadSound)
			recorder.upload(byuTranslator.getText().toString(), transInter
					.getLanguage2().getLangId(), input.getText().toString(),
					transInter.getLanguage1().getLangId());
		canUploadSound = false;
	}

	@Override
	public void onUploadNewSoundOver() {
		this.translate();
	}

	@Override
	public void onPlayingSoundOver(MediaPlayer mediaPlayer) {
		if (mediaPlayer == null) {
			pauseListen.setVisibility(View.INVISIBLE);
			loadingBarSound.setVisibility(View.INVISIBLE);
			listen.setVisibility(View.VISIBLE);
		}
		else{
			this.mediaPlayer = mediaPlayer;
			loadingBarSound.setVisibility(View.INVISIBLE);
			listen.setVisibility(View.INVISIBLE);
			pauseListen.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTranslationOver(String out_byu, String out_google,
			boolean approved) {
		loadingBarOutput.setVisibility(View.INVISIBLE);
		byuTranslator.setText(out_byu);
		google.setText(out_google);
		if (approved) {
			editBYUTranslator.setEnabled(false);
			editGoogle.setEnabled(false);
			approve.setEnabled(false);
			listen.setEnabled(true);
		} else if (out_byu.length() > 0) {
			listen.setEnabled(true);
			editBYUTranslator.setEnabled(true);
			boolean isSoundRated = langPref.isPhraseRated(out_byu.trim() + "-"
					+ "sound");
			boolean isTextRated = langPref.isPhraseRated(out_byu.trim() + "-"
					+ "text");
			rate.setEnabled(!isSoundRated || !isTextRated);
			if (isSoundRated)
				rateQA.hideRateSound();
			else
				rateQA.showRateSound();

			if (isTextRated)
				rateQA.hideRateText();
			else
				rateQA.showRateText();

			if (!out_byu.equals(out_google)) {
				approve.setEnabled(true);
				editGoogle.setEnabled(true);
			} else {
				approve.setEnabled(false);
				editGoogle.setEnabled(false);
			}
			byuTranslator.setHint("");
		} else if (out_google.length() > 0) {
			listen.setEnabled(true);
			rate.setEnabled(false);
			editBYUTranslator.setEnabled(true);
			approve.setEnabled(true);
			editGoogle.setEnabled(true);
			byuTranslator.setHint("----");
		} else {
			listen.setEnabled(false);
			rate.setEnabled(false);
			editBYUTranslator.setEnabled(true);
			byuTranslator.setHint("----");
		}
		// Kept as the revert and comparison baseline for both edit modes.
		origOutputBYUTranslator = out_byu;
		origOutputGoogle = out_google;

		// Only online results are saved. When existTranslation returns 0, a new translation row
		// and a history row are inserted; otherwise the stored row is updated, and a new history
		// row still points to it.
		if (this.isOnline()) {
			historyPOJO.setSrcPhrase(input.getText().toString());
			historyPOJO.setFrom(langPref.getLangPreference(1));
			historyPOJO.setTo(langPref.getLangPreference(2));
			historyPOJO.setGoogleTranslation(origOutputGoogle);
			historyPOJO.setByuTranslation(origOutputBYUTranslator);
			daoHistory.open();
			long idRegister = daoHistory.existTranslation(historyPOJO);
			if (idRegister == 0) {
				long newId = daoHistory.insertTranslations(historyPOJO);
				daoHistory.insertHistory(newId);
			} else {
				historyPOJO.setHistoryId(idRegister);
				daoHistory.updateTranslation(historyPOJO);
				daoHistory.insertHistory(idRegister);
			}
			daoHistory.close();
		}

		this.showOutput();
	}

	@Override
	public void onRateSelected(boolean isGood, String typeRating) {
		transInter.ratePhrase(isGood, typeRating, origOutputBYUTranslator);
		langPref.addRatedPhrase(origOutputBYUTranslator.trim() + "-"
				+ typeRating);

		if (rateQA.getRateText().getVisibility() == View.GONE
				&& rateQA.getRateSound().getVisibility() == View.GONE)
			rate.setEnabled(false);
	}

	/**
	 * True only when an active network exists and reports connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Used for offline results, where editing, approving, rating and listening are all turned off.
	 */
	private void blockButtons() {
		editBYUTranslator.setEnabled(false);
		editGoogle.setEnabled(false);
		approve.setEnabled(false);
		rate.setEnabled(false);
		listen.setEnabled(false);
	}

	/**
	 * Makes the output area visible with only the loading bar shown while a translation is
	 * running.
	 */
	private void hideOutput() {
		loadingBarOutput.setVisibility(View.VISIBLE);
		outputView.setVisibility(View.VISIBLE);
		byuTranslatorTranslateLbl.setVisibility(View.INVISIBLE);
		googleTranslateLbl.setVisibility(View.INVISIBLE);
		byuTranslator.setVisibility(View.INVISIBLE);
		byuTranslatorOptions.setVisibility(View.INVISIBLE);
		google.setVisibility(View.INVISIBLE);
		googleOptions.setVisibility(View.INVISIBLE);
	}

	private void showOutput() {
		loadingBarOutput.setVisibility(View.INVISIBLE);
		outputView.setVisibility(View.VISIBLE);
		byuTranslatorTranslateLbl.setVisibility(View.VISIBLE);
		googleTranslateLbl.setVisibility(View.VISIBLE);
		byuTranslator.setVisibility(View.VISIBLE);
		byuTranslatorOptions.setVisibility(View.VISIBLE);
		google.setVisibility(View.VISIBLE);
		googleOptions.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the loading bar in place of the listen button until onPlayingSoundOver swaps it back.
	 */
	private void loadBarSound() {
		loadingBarSound.setVisibility(View.VISIBLE);
		listen.setVisibility(View.INVISIBLE);
	}

	/**
	 * The dialog cannot be cancelled, and the OK button only dismisses it.
	 */
	private void internetConnectionWarning() {
		if (!this.isOnline()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(TITLE1)
					.setMessage(MESSAGE6)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton(BUTTON, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public EditText getInput() {
		return input;
	}

	/**
	 * Replacing a view here does not move the listeners set in initListeners, which stay on the
	 * old view.
	 */
	public void setInput(EditText input) {
		this.input = input;
	}

	public EditText getByuTranslator() {
		return byuTranslator;
	}

	public void setByuTranslator(EditText byuTranslator) {
		this.byuTranslator = byuTranslator;
	}

	public TranslateInterface getTransInter() {
		return transInter;
	}

	public void setTransInter(TranslateInterface transInter) {
		this.transInter = transInter;
	}

	public EditText getGoogle() {
		return google;
	}

	public void setGoogle(EditText google) {
		this.google = google;
	}

	/**
	 * Runs recorder.onRecord off the UI thread while a progress dialog is shown, then dismisses
	 * the dialog. Only the start of a recording uses it.
	 */
	private class Record extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(context, "", MESSAGE5, true);
		}

		@Override
		protected Void doInBackground(Void... unused) {
			recorder.onRecord();
			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
		}
	}
}
