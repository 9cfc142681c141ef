package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Plain stand-in for the Flurry analytics service, which can't be had here: it holds only the
 * members the app calls and sends nothing anywhere.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
