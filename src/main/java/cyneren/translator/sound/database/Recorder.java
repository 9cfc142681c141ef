/*
 * Wraps FLACRecorder and FLACPlayer around one FLAC file in the app's cache directory, so
 * recording, playback and upload use the same path. The flacRecorder field is the recording state:
 * non-null while a recording thread runs, and onRecord toggles on it. upload posts that file to
 * the server on an AsyncTask, with the phrases and language ids in the query string, and the
 * listener hears of it on the UI thread once the request ends or fails.
 */
package cyneren.translator.sound.database;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import cyneren.translator.database.TranslateInterface;
import cyneren.translator.listeners.EndPlayingSoundProcessListener;
import cyneren.translator.listeners.EndUploadNewSoundProcessListener;
import cyneren.translator.practice.FLACPlayer;
import cyneren.translator.practice.FLACRecorder;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Records the user's voice into one FLAC file, plays it back and uploads it to the translation
 * server as the sound of a phrase.
 */
public class Recorder {
	private static final String FILE_NAME = "recording.flac";
	private static final String CONTENT_TYPE = "audio/x-flac";
	private Context context;
	private Handler recordingHandler;
	private EndUploadNewSoundProcessListener endUploadNewSoundListener;
	private volatile FLACRecorder flacRecorder;
	private String mFileNameFlac;

	/**
	 * For the translator screen, which uploads its recordings.
	 */
	public Recorder(Context c, EndUploadNewSoundProcessListener listener) {
		// A null handler means FLACRecorder's progress messages go nowhere.
		this(c, null, null);
		this.endUploadNewSoundListener = listener;
	}

	/**
	 * For the practice screen: the handler receives FLACRecorder's messages.
	 */
	public Recorder(Context c, Handler handler, EndPlayingSoundProcessListener listener) {
		this.context = c;
		this.recordingHandler = handler;
		// The path is fixed here, so recording, play and upload of one Recorder all use this file.
		this.mFileNameFlac = new File(c.getCacheDir(), FILE_NAME).getAbsolutePath();
	}

	public String getMFileNameFlac() {
		return mFileNameFlac;
	}

	public int getSampleRate() {
		return FLACRecorder.SAMPLE_RATE;
	}

	public boolean isRecording() {
		return flacRecorder != null;
	}

	/**
	 * Starts recording, or stops the recording in progress.
	 */
	public void onRecord() {
		if (isRecording()) {
			stopFLACRecording();
		} else {
			startFLACRecording(mFileNameFlac);
		}
	}

	public void startFLACRecording(String file) {
		flacRecorder = new FLACRecorder(file, recordingHandler);
		flacRecorder.start();
	}

	/**
	 * Returns once the FLAC file is complete.
	 */
	public void stopFLACRecording() {
		// The field is cleared before the join, so isRecording is false at once and a later call
		// finds null and does nothing.
		FLACRecorder stopping = flacRecorder;
		flacRecorder = null;
		if (stopping != null) {
			stopping.stopRecording();
		}
	}

	public void play() {
		new FLACPlayer(context, mFileNameFlac).start();
	}

	public void upload(String transPhrase, int transLangId, String srcPhrase, int srcLangId) {
		// Uri.encode escapes the phrases for the query, for example "hola amigo" becomes
		// hola%20amigo; the ids are ints and need no escaping.
		String fileToExecute = "upload.php?transPhrase=" + Uri.encode(transPhrase) + "&srcPhrase=" + Uri.encode(srcPhrase)
				+ "&transId=" + transLangId + "&srcId=" + srcLangId;
		new Upload(fileToExecute).execute();
	}

	private class Upload extends AsyncTask<Void, Void, Void> {

		private String fileToExecute;

		public Upload(String fileToExecute) {
			this.fileToExecute = fileToExecute;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(TranslateInterface.SERVER_NAME + "/translate/" + this.fileToExecute);
			httppost.setEntity(new FileEntity(new File(mFileNameFlac), CONTENT_TYPE));
			try {
				httpclient.execute(httppost);
			} catch (IOException e) {
			}
			// Runs whether or not execute threw, closing the client's connections.
			httpclient.getConnectionManager().shutdown();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// onPostExecute runs on the UI thread, also after a failed request.
			endUploadNewSoundListener.onUploadNewSoundOver();
		}
	}
}
