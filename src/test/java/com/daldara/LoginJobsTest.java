package com.daldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.daldara.tools.UserDBManager;
import com.daldara.utils.DaldaRaUserInfo;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;
import com.talbeto.lzzj.gw.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DaldaRaService;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AccountJobs {
	private void login(ContainerActivity screen, String name, String pwd) {
		type(screen, R.id.daldara_defaultlogin_et_user, name);
		type(screen, R.id.daldara_defaultlogin_et_pwd, pwd);
		click(screen, R.id.daldara_defaultlogin_bt_login);
	}

	/** Waits for a login that loads the game anew (a new JuHe token). */
	private boolean gameLoadedAgain(String before) throws InterruptedException {
		return until(() -> gameUrl() != null && !gameUrl().equals(before)) && gameLoaded();
	}

	@Test
	public void accountLoginReachesTheGame() throws Exception {
		ContainerActivity login = startGame();
		assertTrue(onScreen(1));
		String name = fresh("acct"), pwd = "pw123456";
		account(name, pwd);
		click(login, R.id.daldara_defaultlogin_bt_login);
		assertEquals("请输入账号", toast());
		type(login, R.id.daldara_defaultlogin_et_user, name);
		click(login, R.id.daldara_defaultlogin_bt_login);
		assertEquals("请输入密码", toast());
		login(login, name, "wrong1");
		assertTrue(toasted("密码错误"));
		login(login, name, pwd);
		assertTrue(toasted("欢迎回来，" + name));
		assertTrue(gameLoaded());
		assertNotNull(UserDBManager.getInstance().searchNormalUserInfoByUserName(name));
		assertTrue(until(() -> login.isDestroyed()));
	}

	@Test
	public void phoneNumberInTheAccountFieldLogsInByPhone() throws Exception {
		ContainerActivity login = startGame();
		String phone = freshPhone();
		phoneAccount(phone, "pw123456");
		login(login, phone, "pw123456");
		assertTrue(toasted("欢迎回来，" + phone));
		assertTrue(gameLoaded());
		Cursor row = UserDBManager.getInstance().searchNormalUserInfoByUserName(phone);
		assertEquals("1", row.getString(row.getColumnIndex("isPhone")));
	}

	@Test
	public void savedAccountLogsInAfterCountdownUnlessSwitched() throws Exception {
		ContainerActivity login = startGame();
		String name = fresh("auto"), pwd = "pw123456";
		account(name, pwd);
		login(login, name, pwd);
		assertTrue(gameLoaded());
		assertTrue(until(() -> login.isDestroyed()));
		String first = gameUrl();
		ShadowToast.reset();
		// the game page logs out; the next login is the saved account's auto login
		game.startLoginOut("{}");
		assertTrue(until(() -> onScreen(9)));
		ContainerActivity auto = (ContainerActivity) host.top();
		assertEquals("账号：" + name, text(auto, R.id.daldara_auto_login_account));
		List<String> seen = new ArrayList<String>();
		assertTrue(until(() -> {
			String t = text(auto, R.id.daldara_auto_login_tv);
			if (!seen.contains(t))
				seen.add(t);
			return t.equals("正在登录...");
		}));
		assertEquals(Arrays.asList("3秒后登录...", "2秒后登录...", "1秒后登录...", "正在登录..."), seen.subList(seen.size() - 4, seen.size()));
		assertTrue(toasted("欢迎回来，" + name));
		assertTrue(gameLoadedAgain(first));
		assertTrue(until(() -> auto.isDestroyed()));
		// switch user during the countdown: the default login instead
		String second = gameUrl();
		game.startLoginOut("{}");
		assertTrue(until(() -> onScreen(9)));
		click(host.top(), R.id.daldara_auto_login_iv_switchuser);
		assertTrue(until(() -> onScreen(1)));
		assertEquals(name, text(host.top(), R.id.daldara_defaultlogin_et_user));
		host.run(4000);
		assertTrue(onScreen(1));
		assertEquals(second, gameUrl());
	}

	@Test
	public void deviceVerificationWhenTheServiceAsks() throws Exception {
		DaldaRaService.deviceCheckOpen = true;
		try {
			ContainerActivity login = startGame();
			// no bound phone: told so, then logged in
			String name = fresh("dev"), pwd = "pw123456";
			account(name, pwd);
			login(login, name, pwd);
			assertTrue(gameLoaded());
			assertTrue(ShadowToast.showedToast("账号未绑定手机，为了账号安全，请尽快到个人中心绑定"));
			// a bound phone on a new device: the code screen
			String phone = freshPhone(), first = gameUrl();
			phoneAccount(phone, pwd);
			ContainerActivity again = open(1);
			// the bound-phone check fails: the service's error, the login screens free again
			DaldaRaService.busyPath = "internal/checkPhoneIsBind";
			try {
				login(again, phone, pwd);
				assertTrue(toasted("系统繁忙，请稍后再试"));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				ContainerActivity byPwd = open(4);
				assertTrue(until(() -> byPwd.findViewById(R.id.daldara_phone_login_by_pwd_et_phone) != null));
				type(byPwd, R.id.daldara_phone_login_by_pwd_et_phone, phone);
				type(byPwd, R.id.daldara_phone_login_by_pwd_et_pwd, pwd);
				ShadowToast.reset();
				click(byPwd, R.id.daldara_phone_login_by_pwd_bt_login);
				assertTrue(toasted("系统繁忙，请稍后再试"));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				byPwd.finish();
				assertTrue(until(() -> host.top() == again));
			} finally {
				DaldaRaService.busyPath = null;
			}
			login(again, phone, pwd);
			assertTrue(until(() -> onScreen(10)));
			ContainerActivity check = (ContainerActivity) host.top();
			assertEquals("您正在新设备上登录，验证码将发送到手机" + phone.substring(0, 3) + "xxxx" + phone.substring(7),
					text(check, R.id.daldara_deviceverification_tv1));
			click(check, R.id.daldara_device_verification_bt_getCode);
			assertTrue(until(() -> text(check, R.id.daldara_device_verification_bt_getCode).equals("59秒后重新获取")));
			assertFalse(check.findViewById(R.id.daldara_device_verification_bt_getCode).isEnabled());
			String wrong = DaldaRaService.lastSmsCode(phone).equals("000000") ? "111111" : "000000";
			type(check, R.id.daldara_device_verification_et_code, wrong);
			for (int left = 2; left >= 0; left--) {
				final String msg = "验证码错误，还剩" + left + "次机会";
				click(check, R.id.daldara_device_verification_bt_confirm);
				assertTrue(until(() -> text(check, R.id.daldara_deviceverification_tv2).equals(msg)));
			}
			click(check, R.id.daldara_device_verification_bt_confirm);
			assertTrue(toasted("验证次数已用完，请重新获取验证码"));
			// back: the login screen again, nobody logged in
			click(check, R.id.daldara_deviceverification_bt_back);
			assertTrue(until(() -> host.top() == again));
			assertEquals(first, gameUrl());
			// the right code completes the login
			click(again, R.id.daldara_defaultlogin_bt_login);
			assertTrue(until(() -> onScreen(10)));
			ContainerActivity check2 = (ContainerActivity) host.top();
			String old = DaldaRaService.lastSmsCode(phone);
			click(check2, R.id.daldara_device_verification_bt_getCode);
			assertTrue(until(() -> !old.equals(DaldaRaService.lastSmsCode(phone))));
			type(check2, R.id.daldara_device_verification_et_code, DaldaRaService.lastSmsCode(phone));
			click(check2, R.id.daldara_device_verification_bt_confirm);
			assertTrue(until(() -> ShadowToast.showedToast("验证成功")));
			assertTrue(gameLoadedAgain(first));
			assertTrue(until(() -> again.isDestroyed()));
		} finally {
			DaldaRaService.deviceCheckOpen = false;
		}
	}

	@Test
	public void quickStartRegistersANewAccountThenUsesTheLastOne() throws Exception {
		ContainerActivity login = startGame();
		click(login, R.id.daldara_defaultlogin_bt_fastlogin);
		assertTrue(gameLoaded());
		List<DaldaRaUserInfo> saved = UserDBManager.getInstance().getAllNormalUserInfo();
		assertEquals(1, saved.size());
		String name = saved.get(0).getUsername(), first = gameUrl();
		assertEquals(1, pictures("sjhy_快速游戏账号_"));
		assertTrue(until(() -> login.isDestroyed()));
		// with saved accounts the last used one logs in, whatever the fields hold
		ContainerActivity again = open(1);
		type(again, R.id.daldara_defaultlogin_et_user, "someone");
		click(again, R.id.daldara_defaultlogin_bt_fastlogin);
		assertTrue(toasted("欢迎回来，" + name));
		assertTrue(gameLoadedAgain(first));
	}

	@Test
	public void savedAccountsListPickDeleteAndPasswordEye() throws Exception {
		startGame();
		UserDBManager db = UserDBManager.getInstance();
		db.addNormalUserInfo("older1", "pwd111", "0", "1", "0", "1");
		Thread.sleep(5);
		db.addNormalUserInfo("newer2", "pwd222", "0", "1", "0", "0");
		ContainerActivity login = open(1);
		assertEquals("newer2", text(login, R.id.daldara_defaultlogin_et_user));
		assertEquals("pwd222", text(login, R.id.daldara_defaultlogin_et_pwd));
		ListView list = view(login, R.id.daldara_defaultlogin_userlist);
		click(login, R.id.daldara_defaultlogin_iv_arrow);
		assertEquals(View.VISIBLE, list.getVisibility());
		View row0 = list.getAdapter().getView(0, null, list), row1 = list.getAdapter().getView(1, null, list);
		assertEquals("账号：newer2", text(row0, R.id.daldara_default_login_list_user_name));
		long time = db.getAllNormalUserInfo().stream().filter(u -> u.getUsername().equals("older1")).findFirst().get().getLogintime();
		assertEquals("上次登录：" + DaldaRaUtils.timeStampToDate(time, null), text(row1, R.id.daldara_default_login_list_lasttime));
		assertEquals("未实名", text(row0, R.id.daldara_default_login_list_smrz));
		assertEquals("已实名", text(row1, R.id.daldara_default_login_list_smrz));
		// picking fills the fields
		list.performItemClick(row1, 1, 0);
		assertEquals("older1", text(login, R.id.daldara_defaultlogin_et_user));
		assertEquals("pwd111", text(login, R.id.daldara_defaultlogin_et_pwd));
		// the eye shows and hides the password
		EditText pwd = view(login, R.id.daldara_defaultlogin_et_pwd);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(login, R.id.daldara_defaultlogin_iv_eye);
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(login, R.id.daldara_defaultlogin_iv_eye);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		// the cross deletes the shown account; the other one is shown
		assertTrue(row1.findViewById(R.id.daldara_default_login_list_delete_user).performClick());
		assertNull(db.searchNormalUserInfoByUserName("older1"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("newer2", text(login, R.id.daldara_defaultlogin_et_user));
	}
}
