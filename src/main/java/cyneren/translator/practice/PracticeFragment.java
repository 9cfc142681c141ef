/*
 * Runs a pronunciation drill: it shows a phrase, plays it aloud, records the user as FLAC, sends
 * the recording to a speech-recognition request and marks the transcript as a match or a miss. The
 * host activity feeds it through updatePracticeView, which stores the phrase, the language id and
 * an optional sound path that the listen and record actions later read. Recording starts off the
 * UI thread in PrepareRecording; stopping launches GoogleAPI, whose replies reach messageHandler,
 * while a timeout runnable on handlerUI competes with that reply. A reply is parsed by
 * treatGoogleResponse and scored by setOutputText, and the fields googleAPI, dialog and
 * shouldShowDialog are shared across these steps, so stop must follow a start that produced a
 * recording file.
 */
package cyneren.translator.practice;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import cyneren.translator.R;
import cyneren.translator.ScreenFitTextView;
import cyneren.translator.listeners.ActivtyCallerListener;
import cyneren.translator.listeners.EndPlayingSoundProcessListener;
import cyneren.translator.sound.database.Recorder;
import cyneren.translator.sound.database.SoundInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SoundInterface is built with this fragment as its listener, so playback start and end come back
 * through onPlayingSoundOver.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PracticeFragment extends Fragment implements EndPlayingSoundProcessListener{

    /**
     * Passed to the host's onCallingActivity so the activity can tell which fragment registered
     * itself.
     */
    public static final int FRAGMENT_ID = 2;
    private View view;
    private EditText voiceOutput;
    private LinearLayout mainOutputBody;
    private LinearLayout emptyBody;
    private RelativeLayout translationRelativeLayout;
    private GoogleAPI googleAPI;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ProgressBar loadingBarSound;
    private boolean noActionBar;
    private ImageButton record;
    private ImageButton stop;
    private ImageButton listen;
    private ImageButton pauseListen;
    private ImageButton play;
    private ImageView pronunciationSignal;
    /**
     * Holds the player only while sound is playing; onPlayingSoundOver sets it, and initAssetData
     * reads it to choose between the listen and pause buttons.
     */
    public MediaPlayer mediaPlayer;
    private Recorder recorder;
    private SoundInterface soundInter;
    private ScreenFitTextView translationText;
    /**
     * BODY1 is shown for connection failures, BODY2 when the reply timeout fires first, and BODY3
     * when no transcript could be parsed.
     */
    private String MESSAGE_TITLE1 = "Attention", MESSAGE_BODY1 = "No server connection. Check internet status or internet speed.", MESSAGE_BODY2 = "No response from the server. Check internet connection or try later", MESSAGE_BODY3 = "Sound was not transcripted! Try again.", MESSAGE_BODY4 = "Preparing...", MESSAGE_BODY5 = "Recording...", MESSAGE_BODY6 = "Waiting for transcription...", MESSAGE_BUTTON1 = "OK";
    /**
     * Re-armed on every recording start and cleared after the first connection-error box.
     */
    private boolean shouldShowDialog;
    private Context context;
    /**
     * These three are assigned only in updatePracticeView, and only when there is text or a sound
     * path to practise.
     */
    private String phrase;
    private String languageAsrID;
    private String soundPath;
    private ProgressDialog dialog;
    private ActivtyCallerListener activityCallerListener;

    /**
     * Keeps the given context so isOnline, the dialogs and the recorder have one before onAttach
     * runs.
     */
    public PracticeFragment(Context ctx) {
        this.context = ctx;
    }

    /**
     * Android recreates the fragment through this constructor; onAttach then gives it the
     * hosting activity.
     */
    public PracticeFragment() {
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The attaching activity replaces any earlier context; initArbitraryVar casts it to
        // ActivtyCallerListener, so the host must implement that interface.
        this.context = ctx;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.practice_layout, container, false);
        // setup runs only after inflation because every view lookup goes through view.
        setup();
        return view;
    }

    /**
     * The order matters: views must be bound before initAssetData changes them, and button
     * listeners call into recorder and soundInter, which initArbitraryVar creates.
     */
    private void setup(){
        initLayoutVar();
        initAssetData();
        initArbitraryVar();
        defineButtonActions();
    }

    public void initLayoutVar() {
        record = (ImageButton) view.findViewById(R.id.learn_record);
        stop = (ImageButton) view.findViewById(R.id.learn_stop);
        play = (ImageButton) view.findViewById(R.id.learn_record_play);
        listen = (ImageButton) view.findViewById(R.id.learn_play);
        pauseListen = (ImageButton) view.findViewById(R.id.learn_listen_stop);
        voiceOutput = (EditText) view.findViewById(R.id.voice_output);
        translationText = (ScreenFitTextView) view.findViewById(R.id.translation);
        mainOutputBody = (LinearLayout) view.findViewById(R.id.main_output_body);
        translationRelativeLayout = (RelativeLayout) view.findViewById(R.id.translation_relative_layout);
        emptyBody = (LinearLayout) view.findViewById(R.id.no_internet);
        loadingBarSound = (ProgressBar) view.findViewById(R.id.loadingBar_learning);
        pronunciationSignal = (ImageView) view.findViewById(R.id.pronunc_signal);

    }

    /**
     * Puts the controls into their idle state: play stays disabled until a recording is stopped,
     * and the no-internet body replaces the main body when offline.
     */
    public void initAssetData(){
        play.setEnabled(false);
        voiceOutput.setEnabled(false);
        translationText.setText(phrase);
        record.setVisibility(View.VISIBLE);
        stop.setVisibility(View.INVISIBLE);
        loadingBarSound.setVisibility(View.INVISIBLE);
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            listen.setVisibility(View.VISIBLE);
            pauseListen.setVisibility(View.INVISIBLE);
        } else {
            listen.setVisibility(View.INVISIBLE);
            pauseListen.setVisibility(View.VISIBLE);
        }
        if (isOnline()) {
            mainOutputBody.setVisibility(View.VISIBLE);
            emptyBody.setVisibility(View.INVISIBLE);
        } else {
            mainOutputBody.setVisibility(View.INVISIBLE);
            emptyBody.setVisibility(View.VISIBLE);
        }
    }

    public void initArbitraryVar(){
        // The recorder reports its progress to recordingHandler.
        recorder = new Recorder(context,recordingHandler,this);
        soundInter = new SoundInterface(context,this);
        activityCallerListener = (ActivtyCallerListener) context;
        activityCallerListener.onCallingActivity(this, FRAGMENT_ID);
        // Posted rather than called, so it runs after layout has measured the views and after
        // sharedPreferences and editor below are set, both of which resizeTranslationSize needs.
        view.post(new Runnable() {
            @Override
            public void run() {
                resetPracticeView();
            }
        });
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
        noActionBar = sharedPreferences.getBoolean("noActionBar", false);
    }

    public void defineButtonActions(){
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecordLearnClicked();
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopRecordLearnClicked();
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playRecordLearnClicked();
            }
        });
        listen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                learnListenClicked();
            }
        });
        pauseListen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pauseLearnListenClicked();
            }
        });
    }

    /**
     * Swaps in a freshly inflated layout under the same root and rebinds views and listeners, but
     * keeps the recorder, sound interface and preferences from initArbitraryVar. The new layout is
     * not yet measured, so its height and width are usually zero and resizeTranslationSize uses
     * the stored size.
     */
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.practice_layout,null);
        ViewGroup rootView = (ViewGroup) getView();
        rootView.removeAllViews();
        rootView.addView(view);
        initLayoutVar();
        initAssetData();
        defineButtonActions();
        resizeTranslationSize(translationRelativeLayout.getHeight(),translationRelativeLayout.getWidth());
    }

    /**
     * With an empty text and no sound path, listen and record are made unclickable and the
     * previous phrase is kept. Offline, only the no-internet body is shown and nothing is stored.
     */
    public void updatePracticeView(String finalText, String languageSpeechID, String practiceSoundPath){
        if (isOnline()) {
            if (finalText.equals("") && practiceSoundPath == null){
                listen.setClickable(false);
                record.setClickable(false);
            } else {
                listen.setClickable(true);
                record.setClickable(true);
                mainOutputBody.setVisibility(View.VISIBLE);
                emptyBody.setVisibility(View.INVISIBLE);
                phrase = finalText;
                languageAsrID = languageSpeechID;
                soundPath = practiceSoundPath;
                resetPracticeView();
            }
        } else {
            mainOutputBody.setVisibility(View.INVISIBLE);
            emptyBody.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the last transcript and result icon, then re-applies idle control states and refits
     * the phrase to the box.
     */
    public void resetPracticeView(){
        pronunciationSignal.setImageResource(R.drawable.like_black);
        voiceOutput.setHint(R.string.outputvoice_standard_text);
        voiceOutput.setText("");
        initAssetData();
        resizeTranslationSize(translationRelativeLayout.getHeight(), translationRelativeLayout.getWidth());
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * The progress dialog is shown and dismissed on the UI thread, while starting the recorder
     * happens in doInBackground.
     */
    private class PrepareRecording extends AsyncTask<Void, Void, Void>{
        ProgressDialog dialogPrep;

        @Override
        protected void onPreExecute() {
            dialogPrep = ProgressDialog.show(context, "", MESSAGE_BODY4, true);
        }
        @Override
        protected Void doInBackground(Void... params) {
            recorder.startFLACRecording(recorder.getMFileNameFlac());
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            dialogPrep.dismiss();
            Toast.makeText(context, MESSAGE_BODY5, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fires only if no reply reaches messageHandler first, since that handler removes this
     * runnable from handlerUI.
     */
    private Runnable stopGoogleAPIProcess = new Runnable() {
        public void run() {
            googleAPI.interrupt();
            dialog.dismiss();
            buildInformationBox(MESSAGE_TITLE1,MESSAGE_BODY2,MESSAGE_BUTTON1);
        }
    };

    /**
     * A measured size is saved for later calls. For example, right after a rotation the height is
     * 0, so the stored height and width are used instead, or 20 by 20 if none were ever saved.
     */
    private void resizeTranslationSize(int height, int width) {
        String text = translationText.getText().toString();
        if (height != 0 && width != 0) {
            editor.putInt("relatLayoutHeight", height);
            editor.putInt("relatLayoutWidth", width);
            editor.commit();
            translationText.refitText(text, height, width);
        } else {
            // Layout not measured yet: fall back to the last stored size
            height = sharedPreferences.getInt("relatLayoutHeight", 20);
            width = sharedPreferences.getInt("relatLayoutWidth", 20);
            translationText.refitText(text, height, width);
        }
    }

    /**
     * Picks a source in order: a non-empty soundPath plays that file; otherwise a phrase under 100
     * characters becomes a URL-encoded text-to-speech request, so "Good morning" is sent as
     * q=Good+morning; longer phrases go to soundInter as the text and the language id. The loading
     * bar shown first is hidden by onPlayingSoundOver.
     */
    public void learnListenClicked() {
        loadBarSound();
        if(soundPath != null && soundPath.length() > 0){
            soundInter.execute(soundPath);
        } else if (phrase.length() < 100) {
            try {
                // UTF-8 is a charset every Java platform must support, so this exception is not
                // expected here.
                soundInter.execute("http://translate.google.com/translate_tts?ie=UTF-8&tl=" + URLEncoder.encode(languageAsrID,
                        "UTF-8") + "&q=" + URLEncoder.encode(phrase, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            soundInter.execute(phrase, languageAsrID);
        }
    }

    /**
     * The player is paused, not released, and stays in mediaPlayer.
     */
    public void pauseLearnListenClicked() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            listen.setVisibility(View.VISIBLE);
            pauseListen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-arms shouldShowDialog so this attempt can show one connection box, and disables play
     * until stop produces a new file.
     */
    public void startRecordLearnClicked() {
        record.setVisibility(View.INVISIBLE);
        stop.setVisibility(View.VISIBLE);
        voiceOutput.setText(null);
        shouldShowDialog = true;
        pronunciationSignal.setImageResource(R.drawable.like_black);
        play.setEnabled(false);
        new PrepareRecording().execute();
    }

    /**
     * The timeout is posted before the request begins so that a reply can always remove it.
     * GoogleAPI receives the FLAC file name, the recorder's sample rate, the language id and
     * messageHandler, and the waiting dialog is later dismissed by whichever of the reply, the
     * error path or the timeout comes first.
     */
    public void stopRecordLearnClicked() {
        stop.setVisibility(View.INVISIBLE);
        record.setVisibility(View.VISIBLE);
        play.setEnabled(true);
        recorder.stopFLACRecording();
        // TIME_OUT_EXECUTION ms gives a 20 second limit for a reply.
        handlerUI.postDelayed(stopGoogleAPIProcess, GoogleAPI.TIME_OUT_EXECUTION);
        googleAPI = new GoogleAPI(recorder.getMFileNameFlac(),recorder.getSampleRate(), languageAsrID,messageHandler);
        googleAPI.run();
        dialog = ProgressDialog.show(context, "", MESSAGE_BODY6, true);
    }

    public void playRecordLearnClicked() {
        // Plays the last file the recorder wrote, the same name that stopRecordLearnClicked sent
        // for recognition.
        FLACPlayer mFlacPlayer = new FLACPlayer(context,recorder.getMFileNameFlac());
        mFlacPlayer.start();
    }


    /**
     * A null player means playback finished, so listen comes back; a non-null one means playback
     * began, and it is kept so pause can reach it.
     */
    @Override
    public void onPlayingSoundOver(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null){
            this.mediaPlayer = null;
            pauseListen.setVisibility(View.INVISIBLE);
            loadingBarSound.setVisibility(View.INVISIBLE);
            listen.setVisibility(View.VISIBLE);
        } else {
            this.mediaPlayer = mediaPlayer;
            loadingBarSound.setVisibility(View.INVISIBLE);
            listen.setVisibility(View.INVISIBLE);
            pauseListen.setVisibility(View.VISIBLE);
        }
    }

    private void loadBarSound() {
        loadingBarSound.setVisibility(View.VISIBLE);
        listen.setVisibility(View.INVISIBLE);
    }

    /**
     * Bound to the looper of the thread that builds the fragment; the timeout and all dialog work
     * are queued on it.
     */
    private Handler handlerUI = new Handler();

    /**
     * Amplitude, start and stop messages are absorbed, and any other code stops the recording.
     * Returning true means no further handling of the message.
     */
    private Handler recordingHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m) {
            switch (m.what) {
                case FLACRecorder.MSG_AMPLITUDES:
                    FLACRecorder.Amplitudes obj = (FLACRecorder.Amplitudes) m.obj;
                    break;
                case FLACRecorder.MSG_RECORDING_STARTED:
                case FLACRecorder.MSG_RECORDING_STOPPED:
                    break;
                default:
                    recorder.stopFLACRecording();
            }
            return true;
        }
    });

    /**
     * Every message first interrupts the request and cancels the timeout, so the no-response box
     * cannot follow a reply. Code 1 carries the reply under the key "text"; codes 2 and 3 both
     * lead to the connection box.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            googleAPI.interrupt();
            handlerUI.removeCallbacks(stopGoogleAPIProcess);
            switch (msg.what) {
                case 1:
                    String mtxt = msg.getData().getString("text");
                    // The result may be null, which setOutputText turns into a retry toast.
                    final String output = treatGoogleResponse(mtxt);
                    handlerUI.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            setOutputText(output);
                        }
                    });
                    break;
                case 2:
                    connectionProblemTreatment();
                    break;
                case 3:
                    connectionProblemTreatment();
                    break;
            }
        }

    };

    /**
     * Expects {"result":[{"alternative":[{"transcript":...}]}]} and takes the first entry at each
     * level. Returns null when parsing raises JSONException, as it does for a missing level.
     */
    private String treatGoogleResponse (String message){
        String answer = null;
        JSONObject googleMessage;
        JSONObject googleResponse;
        JSONArray alternativeArray;
        try {
            googleMessage = new JSONObject(message);
            JSONArray mainArray = googleMessage.getJSONArray("result");
            googleResponse =  mainArray.getJSONObject(0);
            alternativeArray = googleResponse.getJSONArray("alternative");
            googleResponse =  alternativeArray.getJSONObject(0);
            answer = googleResponse.getString("transcript");
        } catch (JSONException e) {
        }
        return answer;
    }

    private void setOutputText (String transcription) {
        Map<String, String> practiceMap = new HashMap<String, String>();
        if (transcription == null) {
            Toast.makeText(context, MESSAGE_BODY3, Toast.LENGTH_LONG).show();
        } else {
            voiceOutput.setText(transcription);
            voiceOutput.setTextColor(Color.rgb(0,0,200));
            // Only word characters are compared, ignoring case. For example, "Hello, world!" and
            // "hello world" both reduce to "helloworld" and match. (?U) keeps the letters of every
            // script, not only ASCII ones.
            String textNoPunctuation = phrase.replaceAll("(?U)\\W", "");
            String transcriptionTextNoPunctuation = transcription.replaceAll("(?U)\\W", "");
            if (textNoPunctuation.equalsIgnoreCase(transcriptionTextNoPunctuation)){
                pronunciationSignal.setImageResource(R.drawable.like_green);
                practiceMap.put("Phrase", phrase);
                practiceMap.put("Transcription", transcription);
                FlurryAgent.logEvent("Practice - Correct", practiceMap);
            } else{
                pronunciationSignal.setImageResource(R.drawable.dislike_red);
                practiceMap.put("Phrase", phrase);
                practiceMap.put("Transcription", transcription);
                FlurryAgent.logEvent("Practice - Incorrect", practiceMap);
            }
        }
    }

    /**
     * Not cancelable, so only the button closes it; the button has no listener and just dismisses.
     */
    private void buildInformationBox (String title, String body, String button){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(body).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setPositiveButton(button, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private synchronized void connectionProblemTreatment (){
        // Shows at most one connection box per recording attempt. The flag is set again in
        // startRecordLearnClicked. Both channels' threads call this, at times at once.
        if (shouldShowDialog) {
            // The dialog work is posted because callers may be off the main thread.
            handlerUI.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    buildInformationBox(MESSAGE_TITLE1, MESSAGE_BODY1, MESSAGE_BUTTON1);
                }
            });
            shouldShowDialog = false;
        }
    }

    /**
     * Exposes the result icon view that setOutputText and resetPracticeView update.
     */
    public ImageView getPronunciationSignal() {
        return pronunciationSignal;
    }

    /**
     * Replaces the view that result icons are drawn into; initLayoutVar rebinds it from the layout
     * whenever the view is rebuilt.
     */
    public void setThumbContainer(ImageView pronunciationSignal) {
        this.pronunciationSignal = pronunciationSignal;
    }

}
