package com.talbeto.lzzj.gw;

import static com.talbeto.lzzj.gw.GameLoginTest.login;
import static com.talbeto.lzzj.gw.GameLoginTest.screen;
import static com.talbeto.lzzj.gw.GameLoginTest.typeLogin;
import static com.talbeto.lzzj.gw.GameLoginTest.url;
import static com.talbeto.lzzj.gw.GameLoginTest.view;
import static com.talbeto.lzzj.gw.GameLoginTest.waitGame;
import static com.talbeto.lzzj.gw.GameLoginTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;
import com.daldara.views.DaldaRaFloatDialog;
import com.daldara.views.DaldaRaUserCenterView;
import com.kwai.monitor.log.TurboAgent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameFloatTest {

	/** Waits for a float button other than the one given to show. */
	static DaldaRaFloatDialog waitFloat(Host host, Dialog old) throws Exception {
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DaldaRaFloatDialog
				&& ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing(), 10000));
		return (DaldaRaFloatDialog) ShadowDialog.getLatestDialog();
	}

	private static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Calls the page's bridge as the WebView does: on its own thread. */
	public static void fromPage(Runnable call) throws InterruptedException {
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the float twice; returns the user center's page once the browser has started it. */
	private static WebView openCenter(Host host, DaldaRaFloatDialog fl) throws Exception {
		View button = fl.findViewById(fl.getContext().getResources().getIdentifier("daldara_floatButton", "id", fl.getContext().getPackageName()));
		tap(button);
		host.run(300);
		assertEquals(0, screen(host));
		tap(button);
		assertTrue(host.runUntil(() -> screen(host) == 6, 10000));
		WebView page = (WebView) view(host.top(), "daldara_user_center_webview");
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		return page;
	}

	@Test
	public void floatOpensUserCenterWhoseBridgeLogsOutAndSwitchesUser() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		String[] acc = login(host, game);

		// the float at the service's position (left edge, 0.3 of the height), not-bound icon
		DaldaRaFloatDialog fl = waitFloat(host, null);
		WindowManager.LayoutParams at = fl.getWindow().getAttributes();
		assertEquals(0, at.x);
		assertEquals((int) (game.getWindowManager().getDefaultDisplay().getHeight() * 0.3f), at.y);
		ImageView button = (ImageView) fl.findViewById(game.getResources().getIdentifier("daldara_floatButton", "id", game.getPackageName()));
		int nobind = game.getResources().getIdentifier("daldara_float_nobind", "drawable", game.getPackageName());
		assertTrue(host.runUntil(() -> button.getDrawable() != null && shadowOf(button.getDrawable()).getCreatedFromResId() == nobind, 10000));
		// a touch while the countdown's last ticks are queued
		tap(button);
		Thread.sleep(2600);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fl.isShowing());

		// screen 6 on the service's center/index for this account
		WebView page = openCenter(host, fl);
		String center = shadowOf(page).getLastLoadedUrl();
		assertTrue(center.startsWith(com.daldara.utils.DaldaRaConstants.SERVER_URL_USE + "center/index?access_token="));
		try (InputStream in = new URL(center).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("账号：" + acc[0]));
		}
		final DaldaRaUserCenterView bridge = (DaldaRaUserCenterView) shadowOf(page).getJavascriptInterface("android");
		Activity centerScreen = host.top();
		bridge.startTitle("{\"title\":\"用户中心·测试\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("用户中心·测试", ((TextView) view(centerScreen, "daldara_user_center_title")).getText().toString());

		// call phone: asks for the permission, then calls
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		fromPage(() -> bridge.startCallPhone("{\"phone\":\"4008206688\"}"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(centerScreen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		centerScreen.onRequestPermissionsResult(39, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(centerScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008206688", call.getDataString());

		// logout: saved password cleared, game told, the game logs in again
		fromPage(() -> bridge.startLoginOut("{}"));
		assertTrue(ShadowToast.showedToast("退出登录！"));
		assertEquals(View.INVISIBLE, web(game).getVisibility());
		assertFalse(fl.isShowing());
		assertTrue(UserDBManager.getInstance().getAllUserInfo().stream().anyMatch(u -> u.getUsername().equals(acc[0]) && u.getPassword().equals("0")));
		String before = url(game);
		typeLogin(host, acc);
		waitGame(host, game, before);

		// switch user: the next login shows the default login screen at once
		DaldaRaUserCenterView next = (DaldaRaUserCenterView) shadowOf(openCenter(host, waitFloat(host, fl))).getJavascriptInterface("android");
		fromPage(() -> next.startSwitchUser("{}"));
		assertTrue(host.runUntil(() -> screen(host) != 0 && screen(host) != 6, 20000));
		assertEquals(1, screen(host));
	}

	private static Object heartbeat() throws Exception {
		Field isLogin = DaldaRaWebApi.class.getDeclaredField("isLogin");
		isLogin.setAccessible(true);
		return isLogin.get(null);
	}

	@Test
	public void backKeyStaysLifecycleReachesSdksAndGameLogoutLogsInAgain() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		login(host, game);
		DaldaRaFloatDialog fl = waitFloat(host, null);

		// back key: the exit dialog; "stay" keeps the game
		game.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("确认现在结束游戏吗？", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(game.isFinishing());

		// pause and resume reach the heartbeat and the tracker's page stats
		Instrumentation device = ShadowInstrumentation.getInstrumentation();
		device.callActivityOnPause(game);
		assertEquals(false, heartbeat());
		assertEquals("pause H5GameActivity", TurboAgent.events.get(TurboAgent.events.size() - 1));
		device.callActivityOnResume(game);
		assertEquals(true, heartbeat());
		assertEquals("resume H5GameActivity", TurboAgent.events.get(TurboAgent.events.size() - 1));

		// the page's startLoginOut: channel logout, page hidden, the saved account logs in again
		String before = url(game);
		H5GameActivity android = (H5GameActivity) shadowOf(web(game)).getJavascriptInterface("android");
		android.startLoginOut("{}");
		assertTrue(host.runUntil(() -> web(game).getVisibility() == View.INVISIBLE, 10000));
		assertFalse(fl.isShowing());
		assertEquals(false, heartbeat());
		device.callActivityOnPause(game);
		device.callActivityOnResume(game);
		assertEquals(false, heartbeat());
		assertTrue(host.runUntil(() -> screen(host) == 9, 10000));
		waitGame(host, game, before);

		// destroy dismisses the float
		fl = waitFloat(host, fl);
		device.callActivityOnDestroy(game);
		assertFalse(fl.isShowing());
	}
}
