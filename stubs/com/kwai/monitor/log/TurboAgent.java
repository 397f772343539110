/*
 * Stand-in for the Kuaishou ad tracker (com.kwai.monitor.log.TurboAgent), which is not
 * served by any reachable repository: it only logs what it is given and keeps it in
 * `events` so that a test can read it.
 */
package com.kwai.monitor.log;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TurboAgent {
	private static final String TAG = "TurboAgent";
	/** What the tracker was given, oldest first, e.g. "init 123 game kuaishou", "pay 6.0", "register". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void init(TurboConfig config) {
		record("init " + config.appId + " " + config.appName + " " + config.appChannel
				+ " oaid=" + (config.oaidProxy == null ? "" : config.oaidProxy.getOAID()) + " debug=" + config.enableDebug);
	}

	public static void onPay(double amount) {
		record("pay " + amount);
	}

	public static void onRegister() {
		record("register");
	}

	public static void onPagePause(Activity activity) {
		record("pause " + activity.getClass().getSimpleName());
	}

	public static void onPageResume(Activity activity) {
		record("resume " + activity.getClass().getSimpleName());
	}

	private static void record(String event) {
		Log.d(TAG, event);
		events.add(event);
	}
}
