package cyneren.translator.sound.database;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import cyneren.translator.listeners.EndPlayingSoundProcessListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

/**
 * Plays sounds from URLs with a MediaPlayer prepared off the UI thread. The listener receives the
 * player once it plays, and null when the last sound ends or a sound can't be played.
 */
public class SoundInterface {
	private static final String TTS_URL = "http://translate.google.com/translate_tts?ie=UTF-8&tl=";
	/**
	 * The spoken-text service takes phrases shorter than this.
	 */
	private static final int MAX_PHRASE_LENGTH = 100;
	private EndPlayingSoundProcessListener endPlayingSoundListener;

	public SoundInterface(Context c, EndPlayingSoundProcessListener listener) {
		this.endPlayingSoundListener = listener;
	}

	public void execute(String url) {
		LinkedList<String> urls = new LinkedList<String>();
		urls.add(url);
		new PlaySound(urls).execute();
	}

	/**
	 * Plays a long phrase as spoken-text URLs, in pieces cut at spaces, one after another.
	 */
	public void execute(String phrase, String lang) {
		LinkedList<String> urls = new LinkedList<String>();
		try {
			String piece = "";
			for (String word : phrase.trim().split(" +")) {
				if (piece.length() > 0 && piece.length() + 1 + word.length() >= MAX_PHRASE_LENGTH) {
					urls.add(ttsUrl(lang, piece));
					piece = "";
				}
				piece = piece.length() == 0 ? word : piece + " " + word;
			}
			urls.add(ttsUrl(lang, piece));
		} catch (UnsupportedEncodingException e) {
		}
		new PlaySound(urls).execute();
	}

	private static String ttsUrl(String lang, String phrase) throws UnsupportedEncodingException {
		return TTS_URL + URLEncoder.encode(lang, "UTF-8") + "&q=" + URLEncoder.encode(phrase, "UTF-8");
	}

	/**
	 * Prepares the first URL of the list; once it has played, the rest follow.
	 */
	private class PlaySound extends AsyncTask<Void, Void, MediaPlayer> {

		private LinkedList<String> urls;

		public PlaySound(LinkedList<String> urls) {
			this.urls = urls;
		}

		@Override
		protected MediaPlayer doInBackground(Void... params) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(urls.removeFirst());
				mediaPlayer.prepare();
				return mediaPlayer;
			} catch (Exception e) {
				// An unknown or unreachable sound fails here, on a device and in the host alike.
			}
			mediaPlayer.release();
			return null;
		}

		@Override
		protected void onPostExecute(MediaPlayer mediaPlayer) {
			if (mediaPlayer == null) {
				endPlayingSoundListener.onPlayingSoundOver(null);
				return;
			}
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					if (urls.isEmpty()) {
						endPlayingSoundListener.onPlayingSoundOver(null);
					} else {
						new PlaySound(urls).execute();
					}
				}
			});
			mediaPlayer.start();
			endPlayingSoundListener.onPlayingSoundOver(mediaPlayer);
		}
	}
}
