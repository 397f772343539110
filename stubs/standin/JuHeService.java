/*
 * Stand-in, not the real service: the JuHe aggregation service that com.gartavia.juhesdk.JuHeSdk
 * calls (assets/juhe_config.xml JuHe_Url). Form posts in, JSON out: {"code":0,...} or
 * {"code":1,"msg":"..."}. Answers are computed from what it is sent and what it remembers.
 *   init         app_id, package_id, sdk_version            -> serverid (one per app/package)
 *   login_check  app_id, package_id, channel_userid, channel_token, channel_username,
 *                channel_deviceid, shiming_done             -> juhe_userid, juhe_token, channel_id, shiming
 *   create_order juhe_userid, juhe_token, cp_order_id, price, product/role/server fields -> order_id
 *   h5_loading   click_id, begin_time, onload_time, finish_time -> recorded in `loadings`
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JuHeService {
	/** Real-name flag login_check hands to users not yet verified (1-4); 0 = off. Tests switch it. */
	public static volatile int shiMing = 0;
	/** When set, the next init is refused (then it clears). Tests switch it. */
	public static volatile boolean refuseInit = false;
	/** Every h5_loading report, oldest first. */
	public static final List<Map<String, String>> loadings = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Orders by JuHe order id: the fields create_order was sent. */
	public static final Map<String, Map<String, String>> orders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	private static final Map<String, String> serverIds = new HashMap<String, String>(); // app_id/package_id -> serverid
	private static final Map<String, String> channelIds = new HashMap<String, String>(); // channel name -> channel_id
	private static final Map<String, String> users = new HashMap<String, String>(); // channel userid -> juhe userid
	private static final Map<String, String> tokens = new HashMap<String, String>(); // juhe userid -> current token
	private static final Set<String> named = new HashSet<String>(); // juhe userids that did real-name
	private static int orderSeq = 0;

	public static void register(HttpServer server, String base) {
		server.createContext(base + "init", JuHeService::init);
		server.createContext(base + "login_check", JuHeService::loginCheck);
		server.createContext(base + "create_order", JuHeService::createOrder);
		server.createContext(base + "h5_loading", JuHeService::h5Loading);
	}

	private static synchronized void init(HttpExchange ex) throws IOException {
		Map<String, String> f = StandInServer.form(ex);
		if (refuseInit) {
			refuseInit = false;
			error(ex, "service busy, try again");
			return;
		}
		if (empty(f.get("app_id")) || empty(f.get("package_id")) || empty(f.get("sdk_version"))) {
			error(ex, "app_id, package_id and sdk_version are required");
			return;
		}
		String key = f.get("app_id") + "/" + f.get("package_id");
		if (!serverIds.containsKey(key))
			serverIds.put(key, String.valueOf(serverIds.size() + 1));
		StandInServer.json(ex, "{\"code\":0,\"serverid\":\"" + serverIds.get(key) + "\"}");
	}

	private static synchronized void loginCheck(HttpExchange ex) throws IOException {
		Map<String, String> f = StandInServer.form(ex);
		if (!serverIds.containsKey(f.get("app_id") + "/" + f.get("package_id"))) {
			error(ex, "app not initialized");
			return;
		}
		String channelUser = f.get("channel_userid");
		if (empty(channelUser) || empty(f.get("channel_token"))) {
			error(ex, "channel user not logged in");
			return;
		}
		String channel = f.getOrDefault("channel_deviceid", "");
		if (!channelIds.containsKey(channel))
			channelIds.put(channel, String.valueOf(channelIds.size() + 1));
		if (!users.containsKey(channelUser))
			users.put(channelUser, String.valueOf(10001 + users.size()));
		String userId = users.get(channelUser);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(userId, token);
		if ("1".equals(f.get("shiming_done")))
			named.add(userId);
		int flag = named.contains(userId) ? 0 : shiMing;
		StandInServer.json(ex, "{\"code\":0,\"juhe_userid\":\"" + userId + "\",\"juhe_token\":\"" + token
				+ "\",\"channel_id\":\"" + channelIds.get(channel) + "\",\"shiming\":" + flag + "}");
	}

	private static synchronized void createOrder(HttpExchange ex) throws IOException {
		Map<String, String> f = StandInServer.form(ex);
		String token = tokens.get(f.get("juhe_userid"));
		if (token == null || !token.equals(f.get("juhe_token"))) {
			error(ex, "invalid token");
			return;
		}
		if (empty(f.get("cp_order_id")) || !f.getOrDefault("price", "").matches("[1-9][0-9]*")) {
			error(ex, "cp_order_id and a whole positive price are required");
			return;
		}
		String orderId = String.format("JH%d%04d", System.currentTimeMillis() / 1000, ++orderSeq);
		orders.put(orderId, f);
		StandInServer.json(ex, "{\"code\":0,\"order_id\":\"" + orderId + "\"}");
	}

	private static void h5Loading(HttpExchange ex) throws IOException {
		Map<String, String> f = StandInServer.form(ex);
		loadings.add(f);
		System.out.println("[juhe] h5_loading " + f);
		StandInServer.json(ex, "{\"code\":0}");
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static void error(HttpExchange ex, String msg) throws IOException {
		StandInServer.json(ex, "{\"code\":1,\"msg\":\"" + msg + "\"}");
	}
}
