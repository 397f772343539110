package com.daldara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.tools.DaldaRaMD5;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUtils;
import com.daldara.views.activitys.ContainerActivity;
import com.talbeto.lzzj.gw.H5GameActivity;
import com.talbeto.lzzj.gw.Host;
import com.talbeto.lzzj.gw.R;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

import standin.DaldaRaService;

/** What the account tests share: the game started as the launcher does, and a player's hands on its screens. */
abstract class AccountJobs {
	private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000));
	Host host;
	H5GameActivity game;

	/** Launches the game and waits for its first login screen (1 or 9). */
	ContainerActivity startGame() throws Exception {
		host = new Host();
		game = host.launch(H5GameActivity.class, null);
		assertTrue(until(() -> host.top() instanceof ContainerActivity));
		return (ContainerActivity) host.top();
	}

	/** Opens an account screen directly, as the login screen's links do. */
	ContainerActivity open(int code) {
		Intent intent = new Intent(game, ContainerActivity.class).putExtra("FUNCTION_CODE", code);
		return host.launch(ContainerActivity.class, intent);
	}

	boolean until(BooleanSupplier cond) throws InterruptedException {
		return host.runUntil(cond, 20000);
	}

	/** Whether the top screen is ContainerActivity with this FUNCTION_CODE. */
	boolean onScreen(int code) {
		Activity top = host.top();
		return top instanceof ContainerActivity && !top.isFinishing() && top.getIntent().getIntExtra("FUNCTION_CODE", 0) == code;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity a, int id) {
		return (T) a.findViewById(id);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Selects the tab with this index on a FragmentTabHost screen and waits for its page. */
	void tab(Activity a, int host, int index, int pageView) throws InterruptedException {
		// what a tap on the tab does (under Robolectric the tab strip holds no clickable tabs)
		((TabHost) a.findViewById(host)).setCurrentTab(index);
		assertTrue(until(() -> a.findViewById(pageView) != null && a.findViewById(pageView).isShown()));
	}

	/** Pictures saved to external storage whose names start so. */
	static int pictures(String prefix) {
		return Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".png")).length;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
	}

	/** Waits for a toast with this text. */
	boolean toasted(String text) throws InterruptedException {
		return until(() -> toast().equals(text));
	}

	/** The page the game loaded: the gamehub URL once a login reached it. */
	String gameUrl() {
		return shadowOf((WebView) game.findViewById(R.id.forum_context)).getLastLoadedUrl();
	}

	boolean gameLoaded() throws InterruptedException {
		return until(() -> gameUrl() != null && gameUrl().startsWith("https://gamehub.example/h5/game/newclient?"));
	}

	static String fresh(String prefix) {
		return prefix + seq.incrementAndGet();
	}

	/** A fresh phone number nobody registered. */
	static String freshPhone() {
		return "139" + String.format("%08d", seq.incrementAndGet());
	}

	/** An account at the service, registered the way the SDK registers one. */
	void account(String name, String pwd) throws InterruptedException {
		final boolean[] done = { false };
		DaldaRaUtils.register(name, pwd, new DaldaRaCommonResult() {
			@Override
			public void onSuccess(String info) {
				done[0] = true;
			}

			@Override
			public void onFailed(String info) {
				throw new AssertionError(info);
			}
		});
		assertTrue(until(() -> done[0]));
	}

	/** A phone account at the service, registered with the code the service sent, as the phone register tab does. */
	void phoneAccount(final String phone, final String pwd) throws InterruptedException {
		final DaldaRaImp imp = DaldaRaImp.instance();
		final String[] res = { null };
		DaldaRaWebApi.getInstance().daldaraGetPhoneRegisterCode(phone, imp.getImei(), imp.getAppKey(), r -> res[0] = r);
		assertTrue(until(() -> res[0] != null));
		String code = DaldaRaService.lastSmsCode(phone);
		String sign = DaldaRaMD5.upperCaseMd5(imp.getAppPrivateKey() + "channel" + imp.getAppChannel() + "client_id" + imp.getAppKey()
				+ "imei" + imp.getImei() + "password" + pwd + "phone" + phone + "token" + code);
		res[0] = null;
		DaldaRaWebApi.getInstance().daldaraDoPhoneRegister(phone, pwd, code, imp.getImei(), imp.getAppKey(), imp.getAppId(),
				imp.getAppChannel(), game.getPackageName(), sign, r -> res[0] = r);
		assertTrue(until(() -> res[0] != null && res[0].contains("\"ok\"")));
	}
}
