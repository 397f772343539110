package com.elsavia.tagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.elsavia.tool.DeviceInfo;
import com.elsavia.tool.PrefsHelper;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.LogCollector;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the collector
public class UploaderTest {
	private static String endpoint;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> told = new ArrayList<String>();

	@BeforeClass
	public static void startCollector() throws Exception {
		endpoint = LogCollector.start();
		// the host trusts the collector's self-signed certificate
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("collector", LogCollector.certificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	private Uploader uploader(Encryptor encryptor) {
		Uploader uploader = new Uploader(encryptor);
		uploader.context = app;
		uploader.endpoint = endpoint;
		Params.context = app;
		uploader.addListener(new Uploader.UploadListener() {
			public void onFailure() {
				told.add("failure");
			}

			public void onSuccess(int len) {
				told.add("success " + len);
			}
		});
		return uploader;
	}

	@Test
	public void goodUploadReachesCollectorWithDeviceFields() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Uploader uploader = uploader(new Encryptor(LogCollector.certificate().getPublicKey()));
		int before = LogCollector.lines().size();
		byte[] payload = uploader.buildPayload(Arrays.asList("login ok", "pay start\npay done"));
		assertTrue(uploader.send(payload));
		assertEquals(Arrays.asList("success " + payload.length), told);
		assertTrue(PrefsHelper.getPrefs(app).getLong("upload_time", 0) > 0);

		List<String> got = LogCollector.lines().subList(before, LogCollector.lines().size());
		String[] logs = {"login ok", "pay start", "pay done"};
		assertEquals(logs.length, got.size());
		for (int i = 0; i < logs.length; i++) {
			String[] parts = got.get(i).split("\t");
			assertEquals(22, parts.length);
			assertEquals(logs[i], parts[21]);
			Map<String, String> fields = new HashMap<String, String>();
			for (int f = 0; f < 21; f++)
				fields.put(parts[f].substring(0, parts[f].indexOf('=')), parts[f].substring(parts[f].indexOf('=') + 1));
			assertEquals(21, fields.size());
			assertEquals(DeviceInfo.getAndroidId(app), fields.get("android_id"));
			assertEquals(DeviceInfo.getOaid(app), fields.get("user_id"));
			assertEquals(app.getPackageName(), fields.get("prd_pkg"));
			assertEquals(Build.MODEL, fields.get("ml"));
			assertEquals(DeviceInfo.getCpuAbi(), fields.get("cpu"));
			assertEquals(String.valueOf(DeviceInfo.getMemTotal()), fields.get("tmem"));
		}
	}

	@Test
	public void refusedUploadIsTriedThreeTimesThenFails() throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		// a key the collector cannot open: it answers a non-zero status
		Uploader uploader = uploader(new Encryptor(rsa.generateKeyPair().getPublic()));
		int requests = LogCollector.requests();
		int lines = LogCollector.lines().size();
		assertFalse(uploader.send(uploader.buildPayload(Arrays.asList("lost line"))));
		assertEquals(3, LogCollector.requests() - requests);
		assertEquals(Arrays.asList("failure"), told);
		assertEquals(lines, LogCollector.lines().size());
	}
}
