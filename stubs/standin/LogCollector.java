/*
 * Stand-in, not the real service: the tagent log collector that com.elsavia.tagent.Uploader posts to
 * (https://<endpoint>?qid=&rid=&chk=&zip=&enc=). HTTPS on 127.0.0.1 with a self-signed certificate that
 * the JDK's keytool makes at start; whoever uploads must trust certificate() (the host's part).
 * Its key pair also opens the AES key that Encryptor wraps into enc.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LogCollector {
	public static final String PATH = "/tagent/log";
	private static final String CHK_SALT = "CHK_SALT_PLACEHOLDER"; // the salt Uploader mixes into chk
	private static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private static final AtomicInteger requests = new AtomicInteger();
	private static HttpsServer server;
	private static X509Certificate certificate;
	private static PrivateKey privateKey;

	/** Starts the collector once on 127.0.0.1 (a free port); returns the endpoint Uploader takes (no scheme). */
	public static synchronized String start() throws IOException, GeneralSecurityException, InterruptedException {
		if (server == null) {
			char[] pass = new BigInteger(64, new SecureRandom()).toString(36).toCharArray();
			File store = File.createTempFile("collector", ".p12");
			store.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "collector", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", new String(pass)).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			store.delete();
			privateKey = (PrivateKey) keys.getKey("collector", pass);
			certificate = (X509Certificate) keys.getCertificate("collector");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext(PATH, LogCollector::handle);
			server.start();
			System.out.println("[standin] log collector on https://127.0.0.1:" + server.getAddress().getPort() + PATH);
		}
		return "127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public static X509Certificate certificate() {
		return certificate;
	}

	/** The log lines accepted so far, in order, each as Uploader sent it (device fields, then the log). */
	public static List<String> lines() {
		return new ArrayList<String>(lines);
	}

	/** How many uploads were posted, accepted or not. */
	public static int requests() {
		return requests.get();
	}

	private static void handle(HttpExchange ex) throws IOException {
		requests.incrementAndGet();
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String qid = query.get("qid");
		String salted = qid + CHK_SALT;
		if (qid == null || qid.length() < 3 || !md5(salted.substring(3) + salted.substring(0, 3)).equals(query.get("chk"))) {
			StandInServer.json(ex, "{\"status\":2,\"msg\":\"bad chk\"}");
			return;
		}
		try {
			if (query.containsKey("enc"))
				body = decrypt(query.get("enc"), body);
			if ("1".equals(query.get("zip")))
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			StandInServer.json(ex, "{\"status\":1,\"msg\":\"cannot read data: " + e.getClass().getSimpleName() + "\"}");
			return;
		}
		List<String> got = Arrays.asList(new String(body, StandardCharsets.UTF_8).split("\n"));
		lines.addAll(got);
		System.out.println("[standin] log collector got " + got.size() + " line(s), qid " + qid);
		StandInServer.json(ex, "{\"status\":0}");
	}

	/** enc is the AES key sealed with our public key; the body is a 12-byte IV and AES/GCM data. */
	private static byte[] decrypt(String enc, byte[] body) throws GeneralSecurityException {
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] key = rsa.doFinal(Base64.getUrlDecoder().decode(enc));
		if (body.length < 12)
			throw new GeneralSecurityException("short body");
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, body, 0, 12));
		return aes.doFinal(body, 12, body.length - 12);
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
