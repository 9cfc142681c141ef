/*
 * Sends an audio file, labelled as FLAC, to Google's full-duplex speech endpoint and reports the
 * outcome to a Handler, running as its own thread. run picks a random pair number, opens a
 * download channel on one background thread and then, if the file could be read, uploads the audio
 * on a second thread, both URLs carrying the same pair. The download thread hands the response
 * text to the handler with what set to 1, while failures arrive with what 2 for download or 3 for
 * upload. Both inner threads read and write the connectionTime field, which sets the timeouts of
 * each connection.
 */
package cyneren.translator.practice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Google ASR API client using the full-duplex speech endpoint.
 */
public class GoogleAPI extends Thread {

    /**
     * Message code for a successful download, also written into connectionTime after a failure,
     * where it means a 1 ms timeout.
     */
    private static final int BLOCK_CONNECTION = 1;
    private static final long MAX = 900000009999999L;
    private static final long MIN = 10000000L;
    public static final int TIME_OUT_EXECUTION = 20000;
    public static final int TIME_OUT_CONNECTION = 15000;
    /**
     * Connect and read timeout in milliseconds for both connections; run resets it to
     * TIME_OUT_CONNECTION and a failing channel lowers it to 1.
     */
    private int connectionTime;
    private int sampleRate;
    private static final String API_KEY = "YOUR_API_KEY";
    private String fileName, languageAsrID;
    /**
     * Pair number that ties the up and down requests together; when the file cannot be read it
     * keeps its previous value, 0 on a new object.
     */
    long PAIR;
    //build API URL parts
    private String root = "https://www.google.com/speech-api/full-duplex/v1/";
    private String dwn = "down?maxresults=1&pair=";
    private String API_DOWN_URL = root + dwn;
    private String up_p1 = "up?lang=";
    private String up_p2 = "&lm=dictation&client=chromium&pair=";
    private String up_p3 = "&key=";
    private Handler messageHandler;

    public GoogleAPI(String audioFile, int sampleRate, String languageAsrID,Handler messageHandler) {
        this.fileName = audioFile;
        this.sampleRate = sampleRate;
        this.languageAsrID = languageAsrID;
        this.messageHandler = messageHandler;
    }

    public void run() {
        connectionTime = TIME_OUT_CONNECTION;
        File myfil = new File(fileName);
        // A new pair for each recording that can be sent, so that only its own up and down
        // requests share it.
        if(myfil.canRead()){
            // Math.random() lies in [0,1), so PAIR falls in [10000000, 900000010000000); for
            // example 0.5 gives 10000000 + 450000000000000 = 450000010000000.
            PAIR = MIN + (((long) (Math.random() * 9E14)));

        }
        // The download channel is started before the upload so it is already waiting when the
        // audio arrives; it is started even when the file is unreadable.
        downChannel(API_DOWN_URL + PAIR,messageHandler);
        byte[] data = readFile(myfil);
        // the upload only starts when the audio file could be read
        if (data != null) {
            // For example, languageAsrID en-US and pair 450000010000000 give root +
            // up?lang=en-US&lm=dictation&client=chromium&pair=450000010000000&key= followed by the
            // key.
            upChannel(root + up_p1 + languageAsrID + up_p2 + PAIR + up_p3 + API_KEY, messageHandler, data);
        }





    }


    /**
     * Maps the whole file read-only and copies it into a new array; any open or read failure
     * returns null, which makes run skip the upload.
     */
    private byte[] readFile(File file) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel();
            int sz = (int) fc.size();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
            byte[] data2 = new byte[bb.remaining()];
            bb.get(data2);
            fis.close();
            return data2;
        }
        catch (FileNotFoundException ex) {
            return null;
        }
        catch (IOException ioe) {
            return null;
        }
    }

    private void downChannel(final String url, final Handler messageHandler) {
        new Thread() {
            Bundle b;
            public void run() {
                // One Message is reused for every line, and each line replaces its Bundle, so only
                // the last line set is delivered.
                Message msg = Message.obtain();
                msg.what = BLOCK_CONNECTION;
                String nextLine;
                try {
                    Scanner inStream = openHttpsConnection(url);
                    while (inStream.hasNextLine()) {
                        b = new Bundle();
                        nextLine = inStream.nextLine();
                        b.putString("text", nextLine);
                        msg.setData(b);
                        // Dispatches once no further token remains, that is after the last line;
                        // dispatchMessage runs the handler here on this background thread rather
                        // than on the handler's looper.
                        if(!inStream.hasNext()){
                            messageHandler.dispatchMessage(msg);
                        }

                    }
                    inStream.close();
                }
                catch (IOException ex) {
                	Thread.currentThread().interrupt();
                    // The shared timeout drops so connections this object opens afterwards use 1
                    // ms; the handler then receives what 2.
                    connectionTime = BLOCK_CONNECTION;
                    msg.what=2;
                    messageHandler.dispatchMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Opens an HTTPS GET and returns a Scanner over the response body; a non-HTTPS URL or any
     * status other than 200 throws IOException, the latter after disconnecting.
     */
    private Scanner openHttpsConnection(String urlStr) throws IOException {
        Scanner inStream = null;
        int resCode = -1;
        URL url = new URL(urlStr);
        URLConnection urlConn = url.openConnection();
        if (! (urlConn instanceof HttpsURLConnection)) {
            throw new IOException("URL is not an Https URL");
        }
        HttpsURLConnection httpConn = (HttpsURLConnection) urlConn;
        httpConn.setAllowUserInteraction(false);
        httpConn.setReadTimeout(connectionTime);
        httpConn.setConnectTimeout(connectionTime);
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestMethod("GET");
        httpConn.connect();
        resCode = httpConn.getResponseCode();
        if (resCode == HttpsURLConnection.HTTP_OK) {
            inStream = new Scanner(httpConn.getInputStream());
        }
        else {
            httpConn.disconnect();
            throw new IOException();
        }
        return inStream;
    }

    private void upChannel(final String murl, final Handler messageHandler,final byte[] mdata) {
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                try {
                    Scanner inStream = openHttpsPostConnection(murl, mdata);
                    // Only waits for the first token of the reply before closing; the recognised
                    // text comes back through the download channel instead.
                    inStream.hasNext();
                    inStream.close();
                }
                catch (IOException ex) {
                	Thread.currentThread().interrupt();
                    connectionTime = BLOCK_CONNECTION;
                    // Upload failures get what 3, after the same timeout drop as the download
                    // thread.
                    msg.what=3;
                    messageHandler.dispatchMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Posts data as the request body and returns a Scanner over the response; like the GET helper
     * it throws IOException for non-HTTPS URLs or non-200 replies.
     */
    private Scanner openHttpsPostConnection(String urlStr, byte[] data) throws IOException, SocketTimeoutException, MalformedURLException {
        Scanner inStream = null;
        int resCode = -1;
        URL url = new URL(urlStr);
        URLConnection urlConn = url.openConnection();
        if (! (urlConn instanceof HttpsURLConnection)) {
            throw new IOException("URL is not an Https URL");
        }
        HttpsURLConnection httpConn = (HttpsURLConnection) urlConn;
        httpConn.setReadTimeout(connectionTime);
        httpConn.setConnectTimeout(connectionTime);
        httpConn.setAllowUserInteraction(false);
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestMethod("POST");
        httpConn.setDoOutput(true);
        // Chunk length 0 selects the default chunk size, so the body is streamed without a
        // Content-Length header.
        httpConn.setChunkedStreamingMode(0);
        // For example, sampleRate 16000 sends the header audio/x-flac; rate=16000.
        httpConn.setRequestProperty("Content-Type","audio/x-flac; rate=" + sampleRate);
        httpConn.connect();
        OutputStream outputStream = httpConn.getOutputStream();
        outputStream.write(data);
        outputStream.close();

        // The status is read only after the whole body has been written and the output stream
        // closed.
        resCode = httpConn.getResponseCode();
        if (resCode == HttpsURLConnection.HTTP_OK) {
            inStream = new Scanner(httpConn.getInputStream());
            
            
        }
        else {
            httpConn.disconnect();
            throw new IOException();
        }
        return inStream;
    }




}
