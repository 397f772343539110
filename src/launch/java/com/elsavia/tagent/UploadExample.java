package com.elsavia.tagent;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.LogCollector;

/**
 * Example: a caller uploads a few log lines to the stand-in log collector.
 * Run: cd /work/main && mvn -q test -Dtest=UploadExample -Dsurefire.failIfNoSpecifiedTests=false
 * It sits in com.elsavia.tagent because Uploader's context, endpoint, buildPayload and send are package members.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the collector
public class UploadExample {

	@Test
	public void upload() throws Exception {
		String endpoint = LogCollector.start();

		// the host's part: trust the collector's self-signed certificate
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("collector", LogCollector.certificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		// the caller's part: context, endpoint, the collector's public key, a listener
		Application app = RuntimeEnvironment.getApplication();
		Uploader uploader = new Uploader(new Encryptor(LogCollector.certificate().getPublicKey()));
		uploader.context = app;
		uploader.endpoint = endpoint;
		Params.context = app;
		uploader.addListener(new Uploader.UploadListener() {
			public void onFailure() {
				System.out.println("upload failed after three tries");
			}

			public void onSuccess(int len) {
				System.out.println("upload accepted by the collector, " + len + " bytes sent");
			}
		});
		byte[] payload = uploader.buildPayload(Arrays.asList("game started", "level 3 cleared\nscore 1200", "game closed"));
		assertTrue(uploader.send(payload));

		for (String line : LogCollector.lines())
			System.out.println("collector received: " + line);
	}
}
