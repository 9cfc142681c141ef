/*
 * Callback that receives the MediaPlayer once sound playback has ended.
 */
package cyneren.translator.listeners;

import android.media.MediaPlayer;

public interface EndPlayingSoundProcessListener {
    public void onPlayingSoundOver(MediaPlayer mediaPlayer);
}
