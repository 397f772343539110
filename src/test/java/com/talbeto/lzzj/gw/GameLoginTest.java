package com.talbeto.lzzj.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.JuHeService;

@RunWith(RobolectricTestRunner.class)
public class GameLoginTest {
	static final String GAME = "https://gamehub.example/h5/game/newclient?";
	private static int seq;

	static WebView web(H5GameActivity game) {
		return game.findViewById(R.id.forum_context);
	}

	static String url(H5GameActivity game) {
		String url = shadowOf(web(game)).getLastLoadedUrl();
		return url == null ? "" : url;
	}

	/** The FUNCTION_CODE of the account screen on top, 0 when none is. */
	static int screen(Host host) {
		Activity top = host.top();
		return top instanceof ContainerActivity && !top.isFinishing() ? top.getIntent().getIntExtra("FUNCTION_CODE", 0) : 0;
	}

	static View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	/** A fresh account registered with the account service: name, password, user id. */
	static String[] register(Host host) throws Exception {
		String[] acc = { "gm" + System.currentTimeMillis() % 100000000 + seq++, "pw" + seq + "x9", null };
		DaldaRaUtils.register(acc[0], acc[1], new DaldaRaCommonResult() {
			@Override
			public void onSuccess(String res) {
				try {
					acc[2] = new JSONObject(res).getString("user_id");
				} catch (JSONException e) {
					acc[2] = "bad answer " + res;
				}
			}

			@Override
			public void onFailed(String res) {
				acc[2] = "failed " + res;
			}
		});
		assertTrue(host.runUntil(() -> acc[2] != null, 10000));
		assertTrue(acc[2], acc[2].matches("\\d+"));
		return acc;
	}

	/** Types the account into the default login screen when it shows and taps its login button. */
	static void typeLogin(Host host, String[] acc) throws Exception {
		assertTrue(host.runUntil(() -> screen(host) == 1, 20000));
		Activity login = host.top();
		((EditText) view(login, "daldara_defaultlogin_et_user")).setText(acc[0]);
		((EditText) view(login, "daldara_defaultlogin_et_pwd")).setText(acc[1]);
		view(login, "daldara_defaultlogin_bt_login").performClick();
	}

	/** Waits until the game loads a new game page and the login screens are gone. */
	static void waitGame(Host host, H5GameActivity game, String before) throws Exception {
		assertTrue(host.runUntil(() -> url(game).startsWith(GAME) && !url(game).equals(before) && screen(host) == 0, 30000));
		assertEquals(View.VISIBLE, web(game).getVisibility());
	}

	/** From the game's start: a fresh account logs in on the default login screen; returns it. */
	static String[] login(Host host, H5GameActivity game) throws Exception {
		assertTrue(host.runUntil(() -> screen(host) == 1, 20000));
		String[] acc = register(host);
		typeLogin(host, acc);
		waitGame(host, game, "");
		return acc;
	}

	private static List<Map<String, String>> loadings(String clickId) {
		synchronized (JuHeService.loadings) {
			return JuHeService.loadings.stream().filter(m -> clickId.equals(m.get("click_id"))).collect(Collectors.toList());
		}
	}

	@Test
	public void failedInitRetriesThenLoginLoadsGameAndReportsLoading() throws Exception {
		Host host = new Host();
		JuHeService.refuseInit = true;
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		// the refused init toasts and tries again; login starts 2 s after the good one
		assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.startsWith("onInitSuccess")), 20000));
		long inited = System.currentTimeMillis();
		assertTrue(host.runUntil(() -> screen(host) == 1, 20000));
		assertTrue(System.currentTimeMillis() - inited > 1500);
		assertFalse(JuHeService.refuseInit);
		assertTrue(ShadowToast.showedToast("初始化失败！"));
		login(host, game);

		// the page address carries what the JuHe service and the device gave
		Uri page = Uri.parse(url(game));
		String serverId = ShadowLog.getLogsForTag("kxd").stream().filter(l -> l.msg.startsWith("juhe init success"))
				.reduce((a, b) -> b).get().msg.replaceAll(".*= ", "");
		assertEquals("39", page.getQueryParameter("package_id"));
		assertEquals(serverId, page.getQueryParameter("type"));
		assertEquals(Host.IMEI, page.getQueryParameter("imei"));
		assertTrue(page.getQueryParameter("juhe_userid").matches("\\d+"));
		assertTrue(page.getQueryParameter("juhe_token").matches("[0-9a-f]{32}"));

		// loading report: loadUrl, the page's OnLoad, page finished
		String userId = page.getQueryParameter("juhe_userid");
		assertTrue(host.runUntil(() -> JuHeService.loadings.stream().anyMatch(m -> m.get("click_id").startsWith(userId)), 10000));
		String clickId = JuHeService.loadings.stream().filter(m -> m.get("click_id").startsWith(userId)).findFirst().get().get("click_id");
		H5GameActivity android = (H5GameActivity) shadowOf(web(game)).getJavascriptInterface("android");
		android.OnLoad("{}");
		assertTrue(host.runUntil(() -> loadings(clickId).size() == 2, 10000));
		shadowOf(web(game)).getWebViewClient().onPageFinished(web(game), url(game));
		assertTrue(host.runUntil(() -> loadings(clickId).size() == 3, 10000));
		// the finished page's address keeps its token out of the log; other sites don't load in the game's page
		String token = page.getQueryParameter("juhe_token");
		assertTrue(ShadowLog.getLogs().stream().noneMatch(e -> e.msg.contains("onPageFinished") && e.msg.contains(token)));
		assertTrue(shadowOf(web(game)).getWebViewClient().shouldOverrideUrlLoading(web(game), "https://elsewhere.example/"));
		assertFalse(shadowOf(web(game)).getWebViewClient().shouldOverrideUrlLoading(web(game), url(game)));
		List<Map<String, String>> l = loadings(clickId);
		assertEquals(clickId, userId + l.get(0).get("begin_time"));
		assertEquals("0", l.get(0).get("onload_time"));
		assertFalse("0".equals(l.get(1).get("onload_time")));
		assertEquals("0", l.get(1).get("finish_time"));
		assertFalse("0".equals(l.get(2).get("finish_time")));
	}

	/** Sets the real-name screen's name and ID and taps confirm. */
	private static void confirm(Activity smrz, String name, String id) {
		((EditText) view(smrz, "daldara_smrz_et_name")).setText(name);
		((EditText) view(smrz, "daldara_smrz_et_numbers")).setText(id);
		view(smrz, "daldara_smrz_bt_confirm").performClick();
	}

	@Test
	public void realNameClosedFailsLoginThenChecksAndMinorNotice() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		assertTrue(host.runUntil(() -> screen(host) == 1, 20000));
		String[] acc = register(host);
		JuHeService.shiMing = 2;
		try {
			typeLogin(host, acc);
			assertTrue(host.runUntil(() -> screen(host) == 8, 20000));
			// closing fails the login: no game page, the login starts again and asks again
			view(host.top(), "daldara_smrz_bt_close").performClick();
			assertTrue(host.runUntil(() -> screen(host) != 8, 5000));
			assertTrue(host.runUntil(() -> screen(host) == 8, 30000));
			assertEquals("", url(game));
		} finally {
			JuHeService.shiMing = 0;
		}
		Activity smrz = host.top();
		confirm(smrz, "", "");
		assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast());
		confirm(smrz, "张三", "");
		assertEquals("请输入身份证号码！", ShadowToast.getTextOfLatestToast());
		confirm(smrz, "张三", "11010520150101123");
		assertEquals("身份证号码输入有误！", ShadowToast.getTextOfLatestToast());
		// a minor: the anti-addiction notice, then the login goes on
		confirm(smrz, "张三", "110105201501011239");
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("防沉迷"));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitGame(host, game, "");
	}

	@Test
	public void realNameWithoutCloseLogsInThroughChannelAgain() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		assertTrue(host.runUntil(() -> screen(host) == 1, 20000));
		String[] acc = register(host);
		JuHeService.shiMing = 3;
		try {
			typeLogin(host, acc);
			assertTrue(host.runUntil(() -> screen(host) == 8, 20000));
			assertEquals(View.GONE, view(host.top(), "daldara_smrz_bt_close").getVisibility());
			confirm(host.top(), "李四", "110105199001011232");
			waitGame(host, game, "");
		} finally {
			JuHeService.shiMing = 0;
		}
	}
}
