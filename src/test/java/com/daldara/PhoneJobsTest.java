package com.daldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talbeto.lzzj.gw.GameFloatTest.fromPage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.daldara.tools.UserDBManager;
import com.daldara.views.DaldaRaFindPwdView;
import com.daldara.views.activitys.ContainerActivity;
import com.talbeto.lzzj.gw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DaldaRaService;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest extends AccountJobs {
	private ContainerActivity login;

	/** The game's login screen, then its phone login button: screen 4. */
	private ContainerActivity phoneScreen() throws Exception {
		login = startGame();
		click(login, R.id.daldara_defaultlogin_bt_phonelogin);
		assertTrue(until(() -> onScreen(4)));
		return (ContainerActivity) host.top();
	}

	/** The player moves from the phone field to the next one: the phone is checked. */
	private void next(ContainerActivity screen, int phoneField, int nextField) {
		assertTrue(screen.findViewById(phoneField).requestFocus());
		assertTrue(screen.findViewById(nextField).requestFocus());
	}

	@Test
	public void phoneLoginByPassword() throws Exception {
		ContainerActivity screen = phoneScreen();
		View warning = screen.findViewById(R.id.daldara_phone_login_by_pwd_rl2);
		assertEquals(View.INVISIBLE, warning.getVisibility());
		String phone = freshPhone(), pwd = "pw+&=%56";
		type(screen, R.id.daldara_phone_login_by_pwd_et_phone, phone);
		next(screen, R.id.daldara_phone_login_by_pwd_et_phone, R.id.daldara_phone_login_by_pwd_et_pwd);
		assertTrue(until(() -> warning.getVisibility() == View.VISIBLE));
		phoneAccount(phone, pwd);
		next(screen, R.id.daldara_phone_login_by_pwd_et_phone, R.id.daldara_phone_login_by_pwd_et_pwd);
		assertTrue(until(() -> warning.getVisibility() == View.INVISIBLE));
		click(screen, R.id.daldara_phone_login_by_pwd_bt_login);
		assertEquals("请输入密码", toast());
		type(screen, R.id.daldara_phone_login_by_pwd_et_pwd, "pw+&=%57");
		click(screen, R.id.daldara_phone_login_by_pwd_bt_login);
		assertTrue(toasted("密码错误"));
		type(screen, R.id.daldara_phone_login_by_pwd_et_pwd, pwd);
		click(screen, R.id.daldara_phone_login_by_pwd_bt_login);
		assertTrue(toasted("欢迎回来，" + phone));
		assertTrue(gameLoaded());
		Cursor row = UserDBManager.getInstance().searchNormalUserInfoByUserName(phone);
		assertEquals(pwd, row.getString(row.getColumnIndex("password")));
		assertTrue(until(() -> screen.isDestroyed() && login.isDestroyed()));
	}

	@Test
	public void phoneLoginByCodeAndItsLinks() throws Exception {
		ContainerActivity screen = phoneScreen();
		tab(screen, R.id.daldara_phone_login_tabhost, 1, R.id.daldara_phone_login_by_code_et_phone);
		// the links: find password and register, each back to this screen
		click(screen, R.id.daldara_phone_login_by_code_tv_forgetpwd);
		assertTrue(until(() -> onScreen(5)));
		click(host.top(), R.id.daldara_find_pwd_close);
		assertTrue(until(() -> host.top() == screen));
		click(screen, R.id.daldara_phone_login_by_code_tv_register);
		assertTrue(until(() -> onScreen(2)));
		click(host.top(), R.id.daldara_register_bt_back);
		assertTrue(until(() -> host.top() == screen));
		// an unregistered phone gets the warning and no code
		String phone = freshPhone();
		type(screen, R.id.daldara_phone_login_by_code_et_phone, phone);
		click(screen, R.id.daldara_phone_login_by_code_bt_getCode);
		assertTrue(until(() -> screen.findViewById(R.id.daldara_phone_login_by_code_rl2).getVisibility() == View.VISIBLE));
		phoneAccount(phone, "pw123456");
		String old = DaldaRaService.lastSmsCode(phone);
		click(screen, R.id.daldara_phone_login_by_code_bt_getCode);
		assertTrue(until(() -> text(screen, R.id.daldara_phone_login_by_code_bt_getCode).equals("59秒后重新获取")));
		assertFalse(screen.findViewById(R.id.daldara_phone_login_by_code_bt_getCode).isEnabled());
		String code = DaldaRaService.lastSmsCode(phone);
		assertTrue(!code.equals(old));
		click(screen, R.id.daldara_phone_login_by_code_bt_login);
		assertEquals("请输入验证码", toast());
		type(screen, R.id.daldara_phone_login_by_code_et_code, code.equals("000000") ? "111111" : "000000");
		click(screen, R.id.daldara_phone_login_by_code_bt_login);
		assertTrue(toasted("验证码错误"));
		type(screen, R.id.daldara_phone_login_by_code_et_code, code);
		click(screen, R.id.daldara_phone_login_by_code_bt_login);
		assertTrue(toasted("欢迎回来，" + phone));
		assertTrue(gameLoaded());
		assertTrue(until(() -> screen.isDestroyed() && login.isDestroyed()));
	}

	@Test
	public void findPasswordPageAndItsCallBridge() throws Exception {
		login = startGame();
		click(login, R.id.daldara_defaultlogin_tv_forgetpwd);
		assertTrue(until(() -> onScreen(5)));
		ContainerActivity screen = (ContainerActivity) host.top();
		WebView page = view(screen, R.id.daldara_find_pwd_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().matches("http://localhost:\\d+/daldara/center/forgetpassword"));
		// the page tells its title through the bridge
		DaldaRaFindPwdView bridge = (DaldaRaFindPwdView) shadowOf(page).getJavascriptInterface("android");
		bridge.startTitle("{\"title\":\"找回密码\"}");
		assertEquals("找回密码", text(screen, R.id.daldara_find_pwd_title));
		// back goes back through the pages the player opened
		String first = page.getUrl();
		shadowOf(page).pushEntryToHistory(first);
		shadowOf(page).pushEntryToHistory(first + "?phone=13900000000&send=1");
		click(screen, R.id.daldara_find_pwd_bt_back);
		assertEquals(first, page.getUrl());
		click(screen, R.id.daldara_find_pwd_bt_back);
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(screen.isFinishing());
		// call phone without the permission: asked first, then the call
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		fromPage(() -> bridge.startCallPhone("{\"phone\":\"4008206688\"}"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("即将拨打客服电话:4008206688", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(39, asked.requestCode);
		assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
		screen.onRequestPermissionsResult(39, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("请在设置中允许拨打电话权限", toast());
		screen.onRequestPermissionsResult(39, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008206688", call.getDataString());
		// a telephone link on the page opens the dialer with the number
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:4008206688"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
		// close: back on the login screen
		click(screen, R.id.daldara_find_pwd_close);
		assertTrue(until(() -> screen.isDestroyed() && host.top() == login));
	}
}
