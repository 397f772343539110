/*
 * The host's part, not the app: what a device does around the app under Robolectric.
 * It starts the stand-in services, grants the permissions the app asks for, gives the
 * device an IMEI, runs the main looper and launches the activities the app starts,
 * handing results back to the activity that asked for them.
 */
package com.talbeto.lzzj.gw;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

public class Host {
	public static final String IMEI = "865166020012345";
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> codes = new ArrayList<>();

	public Host() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.INTERNET);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	/** Launches an activity as the launcher or the app would. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		System.out.println("[host] screen: " + describe(intent, cls));
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(controller);
		codes.add(-1);
		return controller.get();
	}

	/** Runs the app until cond holds or ms pass; returns whether it held. */
	public boolean runUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			step();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	public void run(long ms) throws InterruptedException {
		runUntil(() -> false, ms);
	}

	/** The activity on top. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void step() {
		Activity any = stack.isEmpty() ? null : stack.get(0).get();
		if (any == null)
			return;
		// every start, oldest first, with the request code it was made with (-1: no result wanted)
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(any).getNextStartedActivityForResult()) != null) {
			started.add(0, next);
			shadowOf(any).getNextStartedActivity();
		}
		for (ShadowActivity.IntentForResult start : started) {
			if (start.intent.getComponent() == null)
				continue; // a call or a view intent: nothing to launch here
			try {
				launch(Class.forName(start.intent.getComponent().getClassName()).asSubclass(Activity.class), start.intent);
				codes.set(codes.size() - 1, start.requestCode);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		for (int i = stack.size() - 1; i > 0; i--) {
			Activity child = stack.get(i).get();
			if (child.isFinishing()) {
				ShadowActivity shadow = shadowOf(child);
				int requestCode = codes.get(i);
				stack.get(i).pause().stop().destroy();
				stack.remove(i);
				codes.remove(i);
				if (requestCode >= 0)
					shadowOf(stack.get(i - 1).get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	static String describe(Intent intent, Class<?> cls) {
		String name = cls.getSimpleName();
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("FUNCTION_CODE"))
			name += " FUNCTION_CODE " + intent.getExtras().getInt("FUNCTION_CODE");
		return name;
	}
}
