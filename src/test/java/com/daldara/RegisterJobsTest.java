package com.daldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import com.daldara.tools.UserDBManager;
import com.daldara.views.activitys.ContainerActivity;
import com.talbeto.lzzj.gw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DaldaRaService;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends AccountJobs {
	private ContainerActivity login;

	/** The game's login screen, then its register link: screen 2. */
	private ContainerActivity registerScreen() throws Exception {
		login = startGame();
		click(login, R.id.daldara_defaultlogin_tv_register);
		assertTrue(until(() -> onScreen(2)));
		return (ContainerActivity) host.top();
	}

	private void fill(ContainerActivity reg, String name, String pwd1, String pwd2) {
		type(reg, R.id.daldara_account_register_et_user, name);
		type(reg, R.id.daldara_account_register_et_pwd1, pwd1);
		type(reg, R.id.daldara_account_register_et_pwd2, pwd2);
		click(reg, R.id.daldara_account_register_bt_register);
	}

	@Test
	public void accountRegisterChecksEachRuleThenLogsIn() throws Exception {
		ContainerActivity reg = registerScreen();
		assertTrue(until(() -> text(reg, R.id.daldara_account_register_et_user).length() > 0));
		String name = text(reg, R.id.daldara_account_register_et_user), pwd = text(reg, R.id.daldara_account_register_et_pwd1);
		assertEquals(pwd, text(reg, R.id.daldara_account_register_et_pwd2));
		click(reg, R.id.daldara_account_register_bt_agree);
		click(reg, R.id.daldara_account_register_bt_register);
		assertEquals("请先阅读并同意用户协议", toast());
		click(reg, R.id.daldara_account_register_bt_agree);
		String[][] rules = { { "", pwd, pwd, "请输入账号" }, { name, "", pwd, "请输入密码" }, { name, pwd, "", "请输入密码" },
				{ name, pwd, pwd + "x", "两次输入的密码不一致" }, { "ab_c123", pwd, pwd, "账号只能由字母和数字组成" },
				{ "1234567", pwd, pwd, "账号不能是纯数字" }, { "abc12", pwd, pwd, "账号长度须为6~20位" },
				{ "123456789012", pwd, pwd, "账号不能是纯数字" }, { name, "12345", "12345", "密码长度须为6~20位" } };
		for (String[] r : rules) {
			fill(reg, r[0], r[1], r[2]);
			assertEquals(r[0] + "/" + r[1] + "/" + r[2], r[3], toast());
		}
		// a taken name: the service's answer
		String taken = fresh("taken");
		account(taken, "pw123456");
		fill(reg, taken, pwd, pwd);
		assertTrue(toasted("账号已存在"));
		fill(reg, name, pwd, pwd);
		assertTrue(gameLoaded());
		assertEquals(1, pictures("sjhy_注册_"));
		assertNotNull(UserDBManager.getInstance().searchNormalUserInfoByUserName(name));
		assertTrue(until(() -> reg.isDestroyed() && login.isDestroyed()));
	}

	@Test
	public void phoneRegisterWithTheSentCode() throws Exception {
		ContainerActivity reg = registerScreen();
		tab(reg, R.id.daldara_register_tabhost, 1, R.id.daldara_phone_register_et_phone);
		click(reg, R.id.daldara_phone_register_bt_getCode);
		assertEquals("请输入手机号码", toast());
		String used = freshPhone(), phone = freshPhone(), pwd = "pw123456";
		phoneAccount(used, pwd);
		type(reg, R.id.daldara_phone_register_et_phone, used);
		click(reg, R.id.daldara_phone_register_bt_getCode);
		assertTrue(toasted("该手机号已注册"));
		type(reg, R.id.daldara_phone_register_et_phone, phone);
		click(reg, R.id.daldara_phone_register_bt_getCode);
		assertTrue(until(() -> text(reg, R.id.daldara_phone_register_bt_getCode).equals("59秒后重新获取")));
		assertFalse(reg.findViewById(R.id.daldara_phone_register_bt_getCode).isEnabled());
		String code = DaldaRaService.lastSmsCode(phone);
		click(reg, R.id.daldara_phone_register_bt_register);
		assertEquals("请输入验证码", toast());
		type(reg, R.id.daldara_phone_register_et_code, code.equals("000000") ? "111111" : "000000");
		type(reg, R.id.daldara_phone_register_et_pwd1, pwd);
		type(reg, R.id.daldara_phone_register_et_pwd2, pwd);
		click(reg, R.id.daldara_phone_register_bt_register);
		assertTrue(toasted("验证码错误"));
		type(reg, R.id.daldara_phone_register_et_code, code);
		click(reg, R.id.daldara_phone_register_bt_register);
		assertTrue(gameLoaded());
		assertEquals(1, pictures("sjhy_注册_"));
		Cursor row = UserDBManager.getInstance().searchNormalUserInfoByUserName(phone);
		assertEquals("1", row.getString(row.getColumnIndex("isPhone")));
		assertTrue(until(() -> reg.isDestroyed() && login.isDestroyed()));
	}

	@Test
	public void agreementShowsTheServiceTerms() throws Exception {
		ContainerActivity reg = registerScreen();
		assertEquals(View.VISIBLE, reg.findViewById(R.id.daldara_account_register_rl4).getVisibility());
		click(reg, R.id.daldara_account_register_tv_agree2);
		assertTrue(until(() -> onScreen(3)));
		ContainerActivity terms = (ContainerActivity) host.top();
		assertTrue(until(() -> text(terms, R.id.daldara_argeement_title).equals("用户协议")));
		WebView page = view(terms, R.id.daldara_argeement_webview);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("注册即表示您同意遵守本协议"));
		click(terms, R.id.daldara_argeement_close);
		assertTrue(until(() -> terms.isDestroyed() && host.top() == reg));
	}
}
