/*
 * Captures microphone audio on its own thread and encodes it into a FLAC file as it arrives. run
 * opens an AudioRecord and a FLACEncoder, then loops: read a buffer, copy the shorts into ints for
 * the encoder, measure the amplitudes, add the samples and encode only full blocks, leaving the
 * rest for the next round. stopRecording clears the flag from another thread and joins, after
 * which run encodes the remainder as a final block and closes the file. Each stage sends its
 * message code to the handler.
 */
package cyneren.translator.practice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

/**
 * Records 16-bit mono PCM from the microphone and encodes it into a FLAC file until
 * stopRecording is called. Progress and failures are reported to the handler, when one is given.
 */
public class FLACRecorder extends Thread {
    public static final int MSG_RECORDING_STARTED = 0;
    public static final int MSG_AUDIO_RECORD_FAILED = 1;
    public static final int MSG_READ_FAILED = 2;
    public static final int MSG_ENCODING_FAILED = 3;
    public static final int MSG_AMPLITUDES = 6;
    public static final int MSG_RECORDING_STOPPED = 7;
    public static final int SAMPLE_RATE = 16000;
    private static final int BITS_PER_SAMPLE = 16;

    /**
     * Peak and average of the absolute sample values of one buffer, from 0 to 1.
     */
    public static class Amplitudes {
        public float mPeak;
        public float mAverage;
    }

    private String fileName;
    private Handler handler;
    /**
     * Set only by stopRecording, from another thread; volatile so the loop in run sees the change
     * after its current read returns.
     */
    private volatile boolean recording = true;

    public FLACRecorder(String fileName, Handler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    public void run() {
        // At least SAMPLE_RATE / 5 = 3200 bytes, which is 1600 samples or 0.1 s at 16 kHz, so
        // amplitudes are reported about ten times a second.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // When the AudioRecord could not be set up, no encoder or file is created and only the
        // failure is reported.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            report(MSG_AUDIO_RECORD_FAILED, null);
            audioRecord.release();
            return;
        }
        try {
            FLACEncoder encoder = new FLACEncoder();
            encoder.setStreamConfiguration(new StreamConfiguration(1, StreamConfiguration.MIN_BLOCK_SIZE,
                    StreamConfiguration.DEFAULT_MAX_BLOCK_SIZE, SAMPLE_RATE, BITS_PER_SAMPLE));
            FLACFileOutputStream output = new FLACFileOutputStream(fileName);
            encoder.setOutputStream(output);
            encoder.openFLACStream();
            // Added samples that are not encoded yet: the encoder's own count fails once a block is full.
            int unencoded = 0;
            // Half the byte size, since each 16-bit sample takes two bytes.
            short[] buffer = new short[bufferSize / 2];
            int[] samples = new int[buffer.length];
            audioRecord.startRecording();
            report(MSG_RECORDING_STARTED, null);
            while (recording) {
                int count = audioRecord.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code; leaving the loop still finishes
                // and closes the file below.
                if (count < 0) {
                    report(MSG_READ_FAILED, null);
                    break;
                }
                Amplitudes amplitudes = new Amplitudes();
                for (int i = 0; i < count; i++) {
                    samples[i] = buffer[i];
                    // Dividing by 32768 maps a sample to 0..1; for example -16384 gives 0.5 and
                    // -32768 gives exactly 1.
                    float level = Math.abs(buffer[i]) / 32768f;
                    amplitudes.mPeak = Math.max(amplitudes.mPeak, level);
                    // Adding level / count builds the mean in the same pass; with count 0 the loop
                    // does not run and both values stay 0.
                    amplitudes.mAverage += level / count;
                }
                encoder.addSamples(samples, count);
                // encodeSamples returns how many samples it encoded, so this keeps a running total
                // of samples waiting in a partial block; for example 1600 added with 1024 encoded
                // leaves 576 more.
                unencoded += count - encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false);
                report(MSG_AMPLITUDES, amplitudes);
            }
            audioRecord.stop();
            // true marks the last block, so the tail shorter than a full block is written as well.
            encoder.encodeSamples(unencoded, true);
            output.close();
            report(MSG_RECORDING_STOPPED, null);
        } catch (IOException e) {
            report(MSG_ENCODING_FAILED, null);
        } finally {
            audioRecord.release();
        }
    }

    /**
     * Returns once the FLAC file is complete.
     */
    public void stopRecording() {
        recording = false;
        try {
            // Must be called from another thread; joining from the recording thread itself would
            // never return.
            join();
        } catch (InterruptedException e) {
        }
    }

    private void report(int what, Object obj) {
        // Without a handler, as the translator screen's Recorder gives, every message is dropped.
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
