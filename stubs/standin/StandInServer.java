/*
 * Stand-in, not the real services: one small HTTP server on this machine for the
 * DaldaRa account / SMS / pay service and the JuHe aggregation service that the SDKs call.
 * Started by the tests and by the launcher; the app finds it through its settings
 * (manifest meta-data DALDARA_SERVER_URL, assets/juhe_config.xml JuHe_Url).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
	public static final int PORT = Integer.getInteger("standin.port", 18480);
	private static HttpServer server;

	/** Starts the services once on localhost:PORT; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		DaldaRaService.register(server, "/daldara/");
		JuHeService.register(server, "/juhe/");
		server.start();
		System.out.println("[standin] services on http://localhost:" + PORT + "/");
	}

	/** The request's query and form body as one map. */
	public static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		parse(body.toString("UTF-8"), map);
		return map;
	}

	private static void parse(String text, Map<String, String> map) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	public static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void json(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "application/json", body);
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
