package com.daldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaMD5;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.utils.DaldaRaConstants;
import com.daldara.utils.DaldaRaImp;
import com.daldara.utils.DaldaRaUtils;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest extends AccountJobs {
	/** Makes one call and waits for the answer handed to its callback. */
	private JSONObject call(Consumer<DaldaRaWebResult> request) throws Exception {
		final String[] res = { null };
		request.accept(r -> res[0] = r);
		assertTrue(until(() -> res[0] != null));
		return new JSONObject(res[0]);
	}

	@Test
	public void fastRegisterBindAndHistory() throws Exception {
		startGame();
		final DaldaRaImp imp = DaldaRaImp.instance();
		final DaldaRaWebApi api = DaldaRaWebApi.getInstance();
		final String imei = imp.getImei(), key = imp.getAppKey();
		String sign = DaldaRaMD5.upperCaseMd5(imp.getAppPrivateKey() + "channel" + imp.getAppChannel() + "client_id" + key + "imei" + imei);
		// a tourist account for this device
		JSONObject tourist = call(cb -> api.daldaraFastRegister(imei, imp.getAppChannel(), key, imp.getSDKVersion(), sign, cb));
		final String yk = tourist.getString("username");
		// the tourist takes a name and a password of its own
		final String name = fresh("bound"), pwd = DaldaRaMD5.upperCaseMd5("pw123456");
		JSONObject bound = call(cb -> api.daldaraBindAccount(yk, name, pwd, key, sign, cb));
		assertEquals(name, bound.getString("username"));
		assertEquals(tourist.getString("user_id"), bound.getString("user_id"));
		JSONObject taken = call(cb -> api.daldaraBindAccount(name, name, pwd, key, sign, cb));
		assertEquals("账号已存在", taken.getString("error"));
		// the names used on this device
		JSONArray history = call(cb -> api.daldaraGetHistoryAccount(cb)).getJSONArray("list");
		assertTrue(history.toString().contains("\"" + name + "\""));
		assertFalse(history.toString().contains("\"" + yk + "\""));
		// the bound account logs in with its new password
		final String[] user = { null };
		DaldaRaUtils.sjLogin(name, "pw123456", false, new DaldaRaCommonResult() {
			@Override
			public void onSuccess(String info) {
				user[0] = info;
			}

			@Override
			public void onFailed(String info) {
				user[0] = info;
			}
		});
		assertTrue(until(() -> user[0] != null));
		assertEquals(name, new JSONObject(user[0]).getString("username"));
		// an address the service doesn't serve: the callback still learns of the failure
		assertTrue(call(cb -> api.jhFloatViewPosition(DaldaRaConstants.SERVER_URL_USE + "nowhere", null, cb)).has("error"));
	}
}
