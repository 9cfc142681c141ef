/*
 * Plays a FLAC file on its own thread. run feeds the file to a FLACDecoder, which calls back into
 * this object, first with the stream's format and then with each decoded block. processStreamInfo
 * builds and starts an AudioTrack for that format, processPCM writes each block into it, and run
 * stops and releases the track once decoding ends. The track is the only state the callbacks
 * share, so processPCM needs the track that processStreamInfo made.
 */
package cyneren.translator.practice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;

/**
 * Decodes a FLAC file and plays its samples through an AudioTrack.
 */
public class FLACPlayer extends Thread implements PCMProcessor {
    private String fileName;
    private AudioTrack audioTrack;

    public FLACPlayer(Context context, String fileName) {
        this.fileName = fileName;
    }

    public void run() {
        try {
            InputStream input = new FileInputStream(fileName);
            FLACDecoder decoder = new FLACDecoder(input);
            decoder.addPCMProcessor(this);
            // decode reads the whole stream and calls the two process methods on this thread
            // before returning.
            decoder.decode();
            input.close();
        } catch (IOException e) {
        }
        // The track exists only once the stream's info was read; a file that can't be opened
        // leaves it null.
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }
    }

    public void processStreamInfo(StreamInfo streamInfo) {
        // Any channel count other than one is played as stereo; a mono file from FLACRecorder gets
        // CHANNEL_OUT_MONO.
        int channelConfig = streamInfo.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The smallest buffer the device accepts for this rate, channel layout and 16-bit samples;
        // in MODE_STREAM it is refilled by each write.
        int bufferSize = AudioTrack.getMinBufferSize(streamInfo.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, streamInfo.getSampleRate(), channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * The decoder hands 16-bit samples as little-endian bytes, the order AudioTrack reads.
     */
    public void processPCM(ByteData pcm) {
        audioTrack.write(pcm.getData(), 0, pcm.getLen());
    }
}
