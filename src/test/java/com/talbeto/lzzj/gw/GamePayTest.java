package com.talbeto.lzzj.gw;

import static com.talbeto.lzzj.gw.GameLoginTest.login;
import static com.talbeto.lzzj.gw.GameLoginTest.screen;
import static com.talbeto.lzzj.gw.GameLoginTest.view;
import static com.talbeto.lzzj.gw.GameLoginTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.kwai.monitor.log.TurboAgent;
import com.qq.gdt.action.GDTAction;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.DaldaRaService;
import standin.JuHeService;

@RunWith(RobolectricTestRunner.class)
public class GamePayTest {

	private static String role(String level) {
		return "{\"role_id\":\"r77\",\"role_name\":\"剑客\",\"role_level\":\"" + level
				+ "\",\"server_id\":\"s3\",\"server_name\":\"三区\",\"role_create_time\":\"1700000000\"}";
	}

	/** The report to path for this user, once it arrives. */
	private static Map<String, String> report(Host host, String path, String userId) throws Exception {
		assertTrue(path, host.runUntil(() -> DaldaRaService.reports(path).stream().anyMatch(r -> userId.equals(r.get("user_id"))), 10000));
		return DaldaRaService.reports(path).stream().filter(r -> userId.equals(r.get("user_id"))).findFirst().get();
	}

	@Test
	public void roleDataReachesServiceAndBadJsonIsIgnored() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		String userId = login(host, game)[2];
		H5GameActivity android = (H5GameActivity) shadowOf(web(game)).getJavascriptInterface("android");

		// JSON that is not the page's, or lacks a field, sends nothing
		android.startCreate("{role_id");
		android.startLevel("{\"role_id\":\"r77\",\"role_level\":\"9\"}");
		android.startCreate(role("1"));
		Map<String, String> create = report(host, "data/create_role", userId);
		assertEquals("s3", create.get("gateway"));
		assertEquals(Host.IMEI, create.get("imei"));
		assertTrue(GDTAction.actions.stream().anyMatch(a -> a.startsWith("REGISTER") && a.contains(userId) && a.contains("s3")));
		assertEquals("register", TurboAgent.events.get(TurboAgent.events.size() - 1));

		android.startLogin(role("1"));
		assertEquals("s3", report(host, "data/login", userId).get("gateway"));
		android.startLevel(role("2"));
		Map<String, String> level = report(host, "data/level", userId);
		assertEquals("2", level.get("level"));
		assertEquals("r77", level.get("role_id"));
		assertEquals("剑客", level.get("role_name"));
		assertEquals("三区", level.get("server_name"));
		assertEquals(game.getPackageName(), level.get("gamename"));
		host.run(500);
		assertEquals(1, DaldaRaService.reports("data/create_role").stream().filter(r -> userId.equals(r.get("user_id"))).count());
		assertEquals(1, DaldaRaService.reports("data/level").stream().filter(r -> userId.equals(r.get("user_id"))).count());
	}

	private static String pay(String sn, String amount) {
		return "{\"game_pay_sn\":\"" + sn + "\",\"product_name\":\"60元宝\",\"amount\":\"" + amount
				+ "\",\"product_id\":\"p60\",\"sign\":\"abc\"}";
	}

	private static boolean logged(String start) {
		return ShadowLog.getLogsForTag("kxd").stream().anyMatch(l -> l.msg.startsWith(start));
	}

	/** The page's startPay; returns the pay page on screen 7. */
	private static WebView payPage(Host host, H5GameActivity android, String sn) throws Exception {
		android.startPay(pay(sn, "6.00"));
		assertTrue(host.runUntil(() -> screen(host) == 7, 10000));
		return (WebView) view(host.top(), "daldara_function_webview");
	}

	@Test
	public void payClosedFailsAndPaidReachesGame() throws Exception {
		Host host = new Host();
		H5GameActivity game = host.launch(H5GameActivity.class, null);
		login(host, game);
		H5GameActivity android = (H5GameActivity) shadowOf(web(game)).getJavascriptInterface("android");
		android.startLogin(role("5"));
		String sn = "cp" + System.nanoTime();

		// a price the JuHe service refuses fails before any pay page
		android.startPay(pay(sn + "a", "0.50"));
		assertTrue(host.runUntil(() -> logged("h5game pay failed, errorcode = 1"), 10000));
		assertEquals(0, screen(host));

		// the JuHe order, then the channel's pay page; closing it unpaid fails
		WebView page = payPage(host, android, sn + "b");
		Map<String, String> order = JuHeService.orders.values().stream().filter(o -> (sn + "b").equals(o.get("cp_order_id"))).findFirst().get();
		assertEquals("6", order.get("price"));
		assertEquals("r77", order.get("role_id"));
		assertEquals("s3", order.get("server_id"));
		assertEquals("5", DaldaRaService.order(Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("order_id")).get("role_level"));
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(com.daldara.utils.DaldaRaConstants.SERVER_URL_USE + "pay/page?order_id="));
		view(host.top(), "daldara_function_bt_close").performClick();
		assertTrue(host.runUntil(() -> logged("h5game pay failed, errorcode = -1") && screen(host) == 0, 10000));

		// paid: the pay page sends the browser to the paid result, the game gets the success
		page = payPage(host, android, sn + "c");
		String payUrl = shadowOf(page).getLastLoadedUrl();
		DaldaRaService.markPaid(Uri.parse(payUrl).getQueryParameter("order_id"));
		HttpURLConnection c = (HttpURLConnection) new URL(payUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location")));
		assertTrue(host.runUntil(() -> logged("h5game pay success") && screen(host) == 0, 10000));
		String juheOrder = JuHeService.orders.entrySet().stream().filter(e -> (sn + "c").equals(e.getValue().get("cp_order_id"))).findFirst().get().getKey();
		List<String> actions = GDTAction.actions;
		assertTrue(actions.get(actions.size() - 1).startsWith("PURCHASE"));
		assertTrue(actions.get(actions.size() - 1).contains("\"ordernum\":\"" + juheOrder + "\""));
		assertTrue(actions.get(actions.size() - 1).contains("\"price\":\"600\""));
		assertEquals("pay 6.0", TurboAgent.events.get(TurboAgent.events.size() - 1));
	}
}
