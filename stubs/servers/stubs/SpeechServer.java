package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plain stand-in for Google's full-duplex speech recognition service (www.google.com over HTTPS),
 * which can't be had here. It recognises nothing: the transcript it answers is its setting. A
 * "down" request waits until the "up" request of the same pair has brought its audio, then answers
 * an empty result line and a line with the transcript; with no transcript set, or audio that is
 * not FLAC, it answers the empty line only. The certificate comes from a key store that the client is told to trust.
 * Run alone: java stubs/servers/stubs/SpeechServer.java port keystore password transcript
 */
public class SpeechServer {
	private static final String FLAC_MARKER = "fLaC";
	/** How long a down request waits for the audio of its pair, in milliseconds. */
	private static final long WAIT_FOR_AUDIO = 20000;
	private final Map<String, byte[]> audioByPair = new HashMap<String, byte[]>();
	private volatile String transcript;
	private HttpsServer server;

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		start(Integer.parseInt(args[0]), args[1], args[2]).setTranscript(args[3]);
	}

	public static SpeechServer start(int port, String keyStoreFile, String password) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStoreFile);
		keyStore.load(in, password.toCharArray());
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		SpeechServer speechServer = new SpeechServer();
		speechServer.server = HttpsServer.create(new InetSocketAddress(port), 0);
		speechServer.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// A down request waits for its up request, so each needs a thread of its own.
		speechServer.server.setExecutor(Executors.newCachedThreadPool());
		speechServer.server.createContext("/speech-api/full-duplex/v1/", speechServer.new Handler());
		speechServer.server.start();
		return speechServer;
	}

	public void setTranscript(String transcript) {
		this.transcript = transcript;
	}

	public void stop() {
		server.stop(0);
	}

	private class Handler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			String pair = query == null ? "" : query.replaceAll(".*\\bpair=([^&]*).*", "$1");
			byte[] body = exchange.getRequestBody().readAllBytes();
			String answer = "";
			if (path.endsWith("/up")) {
				synchronized (audioByPair) {
					audioByPair.put(pair, body);
					audioByPair.notifyAll();
				}
			} else if (path.endsWith("/down")) {
				byte[] audio = waitForAudio(pair);
				answer = "{\"result\":[]}\n";
				if (transcript != null && audio != null && new String(audio, 0, Math.min(audio.length, 4), StandardCharsets.ISO_8859_1).equals(FLAC_MARKER)) {
					answer += "{\"result\":[{\"alternative\":[{\"transcript\":\"" + transcript.replace("\\", "\\\\").replace("\"", "\\\"")
							+ "\",\"confidence\":0.9}],\"final\":true}],\"result_index\":0}\n";
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** Takes the audio of the pair, or null when none came in time. */
	private byte[] waitForAudio(String pair) {
		long end = System.currentTimeMillis() + WAIT_FOR_AUDIO;
		synchronized (audioByPair) {
			try {
				while (!audioByPair.containsKey(pair) && System.currentTimeMillis() < end) {
					audioByPair.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException e) {
			}
			return audioByPair.remove(pair);
		}
	}
}
