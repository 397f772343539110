/*
 * Stand-in, not the real service: the DaldaRa account / SMS / pay service that com.daldara
 * calls (DaldaRaWebApi, the user-center and find-password pages, the float-position and
 * anti-addiction addresses, the pay page). State is kept in memory for the life of the JVM:
 * accounts (name, password MD5, bound phone, ID number), login codes, tokens, SMS codes,
 * orders and the data/* reports. An SMS is "sent" by printing its code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DaldaRaService {
	/** internal/checkDeviceLogin: whether the service asks for device verification. */
	public static volatile boolean deviceCheckOpen = false;
	/** interface/antiFlag: show the real-name state in the account list / the agreement row. */
	public static volatile boolean showRzxx = true;
	public static volatile boolean userAgent = true;
	/** A test's own call: requests to this path answer the service's error (e.g. "internal/checkPhoneIsBind"). */
	public static volatile String busyPath;

	private static final String SERVICE_PHONE = "4008206688";
	private static final SecureRandom random = new SecureRandom();

	private static class Account {
		String id, name, pwd, phone = "", idNumber = "";
		Set<String> imeis = new HashSet<String>();
	}

	private static class Order {
		Map<String, String> fields;
		boolean paid;
	}

	private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private static final Map<String, Account> codes = new HashMap<String, Account>();
	private static final Map<String, Account> tokens = new HashMap<String, Account>();
	private static final Map<String, String> sms = new HashMap<String, String>();
	private static final Map<String, Order> orders = new HashMap<String, Order>();
	private static final Map<String, List<Map<String, String>>> reports = new HashMap<String, List<Map<String, String>>>();
	private static int nextId = 10001;

	public static void register(HttpServer server, final String base) {
		server.createContext(base, ex -> {
			try {
				handle(ex, base, ex.getRequestURI().getPath().substring(base.length()), StandInServer.form(ex));
			} catch (RuntimeException e) {
				e.printStackTrace();
				StandInServer.json(ex, obj("error", "server error"));
			}
		});
	}

	/** The pay page sends the player to the paid result from now on. */
	public static synchronized void markPaid(String orderId) {
		orders.get(orderId).paid = true;
	}

	/** The fields the client sent to create this order. */
	public static synchronized Map<String, String> order(String orderId) {
		return orders.get(orderId).fields;
	}

	/** The last SMS code sent to this phone, or null. */
	public static synchronized String lastSmsCode(String phone) {
		return sms.get(phone);
	}

	/** The fields of each data/* report to this path (e.g. "data/create_role"), oldest first. */
	public static synchronized List<Map<String, String>> reports(String path) {
		return new ArrayList<Map<String, String>>(reports.getOrDefault(path, new ArrayList<Map<String, String>>()));
	}

	private static synchronized void handle(HttpExchange ex, String base, String path, Map<String, String> f) throws IOException {
		String phone = f.getOrDefault("phone", "");
		Account a;
		if (path.equals(busyPath)) {
			error(ex, "系统繁忙，请稍后再试");
			return;
		}
		switch (path) {
		case "oauth2/register":
			if (!validName(f.get("username")))
				error(ex, "账号须为6-20位字母或数字，且不能全为数字");
			else if (accounts.containsKey(f.get("username")))
				error(ex, "账号已存在");
			else if (f.getOrDefault("password", "").isEmpty())
				error(ex, "密码不能为空");
			else {
				a = create(f.get("username"), f.get("password"), f.get("imei"));
				StandInServer.json(ex, obj("ok", "1", "user_id", a.id, "username", a.name));
			}
			break;
		case "oauth2/login":
			a = accounts.get(f.get("username"));
			if (a == null)
				error(ex, "账号不存在");
			else if (!a.pwd.equals(hash(f.get("password"))))
				error(ex, "密码错误");
			else
				StandInServer.json(ex, obj("code", code(a, f)));
			break;
		case "oauth2/phonelogin":
			a = byPhone(phone);
			if (a == null)
				error(ex, "该手机号未注册");
			else if (!a.pwd.equals(hash(f.get("password"))))
				error(ex, "密码错误");
			else
				StandInServer.json(ex, obj("code", code(a, f)));
			break;
		case "oauth2/fastPhoneLogin":
			a = byPhone(phone);
			if (a == null)
				error(ex, "该手机号未注册");
			else if (!takeSms(phone, f.get("token")))
				error(ex, "验证码错误");
			else
				StandInServer.json(ex, obj("code", code(a, f)));
			break;
		case "oauth2/token":
			a = codes.remove(f.getOrDefault("code", ""));
			if (a == null)
				error(ex, "invalid_grant");
			else {
				String token = hex(16);
				tokens.put(token, a);
				StandInServer.json(ex, obj("access_token", token, "expires_in", 7200));
			}
			break;
		case "user/me":
			if ((a = user(ex, f)) != null)
				StandInServer.json(ex, obj("id", a.id, "name", a.name, "isbindphone", flag(!a.phone.isEmpty()),
						"isidentity", flag(!a.idNumber.isEmpty())));
			break;
		case "oauth2/checkphone":
			if (validPhone(phone))
				StandInServer.json(ex, obj("ok", "1"));
			else
				error(ex, "手机号码格式不正确");
			break;
		case "oauth2/checkphoneregister":
			if (byPhone(phone) == null)
				StandInServer.json(ex, obj("ok", "1"));
			else
				error(ex, "该手机号已注册");
			break;
		case "oauth2/fastregisterphone":
			if (byPhone(phone) != null)
				error(ex, "该手机号已注册");
			else
				sendSms(ex, phone);
			break;
		case "oauth2/phoneregister":
			if (byPhone(phone) != null || accounts.containsKey(phone))
				error(ex, "该手机号已注册");
			else if (f.getOrDefault("password", "").isEmpty())
				error(ex, "密码不能为空");
			else if (!takeSms(phone, f.get("token")))
				error(ex, "验证码错误");
			else {
				a = create(phone, f.get("password"), f.get("imei"));
				a.phone = phone;
				StandInServer.json(ex, obj("ok", "1", "user_id", a.id, "username", a.name));
			}
			break;
		case "oauth2/fastLoginToken":
			if (byPhone(phone) == null)
				error(ex, "该手机号未注册");
			else
				sendSms(ex, phone);
			break;
		case "Oauth2/randomMember":
			String name;
			do
				name = "dr" + (10000000 + random.nextInt(90000000));
			while (accounts.containsKey(name));
			StandInServer.json(ex, obj("userName", name, "passWord", hex(4).toLowerCase()));
			break;
		case "oauth2/fast_register_v04":
			// a tourist: the client keeps the password and sends it back unhashed
			String yk;
			do
				yk = "yk" + (10000000 + random.nextInt(90000000));
			while (accounts.containsKey(yk));
			a = create(yk, hex(16), f.get("imei"));
			StandInServer.json(ex, obj("ok", "1", "user_id", a.id, "username", a.name, "password", a.pwd));
			break;
		case "oauth2/bind_username":
			a = accounts.get(f.get("username"));
			String newName = f.get("bind_username");
			if (a == null)
				error(ex, "账号不存在");
			else if (!validName(newName))
				error(ex, "账号须为6-20位字母或数字，且不能全为数字");
			else if (accounts.containsKey(newName))
				error(ex, "账号已存在");
			else if (f.getOrDefault("bind_password", "").isEmpty())
				error(ex, "密码不能为空");
			else {
				accounts.remove(a.name);
				a.name = newName;
				a.pwd = hash(f.get("bind_password"));
				accounts.put(a.name, a);
				StandInServer.json(ex, obj("ok", "1", "user_id", a.id, "username", a.name));
			}
			break;
		case "user/getHistoryUserNameByImei":
			StringBuilder names = new StringBuilder("[");
			for (Account h : accounts.values())
				if (h.imeis.contains(f.get("imei")))
					names.append(names.length() > 1 ? "," : "").append(quote(h.name));
			StandInServer.json(ex, obj("ok", "1", "list", names.append(']')));
			break;
		case "oauth2/logout":
			if (find(f.get("username")) != null)
				StandInServer.json(ex, obj("ok", "1"));
			else
				error(ex, "账号不存在");
			break;
		case "user/check_phone":
			if ((a = user(ex, f)) == null)
				break;
			if (a.phone.isEmpty())
				StandInServer.json(ex, obj("phone", ""));
			else
				StandInServer.json(ex, obj("ok", "1", "phone", mask(a.phone)));
			break;
		case "user/identity":
			identity(ex, f);
			break;
		case "internal/checkDeviceLogin":
			StandInServer.json(ex, obj("ok", "1", "open", flag(deviceCheckOpen)));
			break;
		case "internal/checkPhoneIsBind":
			a = find(f.get("username"));
			if (a == null)
				error(ex, "账号不存在");
			else
				StandInServer.json(ex, obj("ok", "1", "phone", a.phone));
			break;
		case "internal/sendSms":
			sendSms(ex, phone);
			break;
		case "internal/checkPhoneToken":
			if (takeSms(phone, f.get("token")))
				StandInServer.json(ex, obj("ok", "1"));
			else
				error(ex, "验证码错误");
			break;
		case "interface/getTerms":
			StandInServer.json(ex, obj("ok", "1", "title", "用户协议", "content", "<html><body><h3>用户协议</h3>"
					+ "<p>欢迎使用本游戏服务（应用 " + escape(f.getOrDefault("app_id", "")) + "）。注册即表示您同意遵守本协议。</p>"
					+ "<p>请妥善保管账号与密码；未成年人应在监护人指导下使用，并受防沉迷规则约束。</p></body></html>"));
			break;
		case "interface/floatPosition":
			// x: "1" left edge, otherwise right edge; y: fraction of the screen height
			StandInServer.json(ex, obj("ok", "1", "x", "1", "y", "0.3"));
			break;
		case "interface/antiFlag":
			StandInServer.json(ex, obj("ok", "1", "show_rzxx", flag(showRzxx), "user_agent", flag(userAgent),
					"smrz_msg", "根据国家规定，游戏用户需使用有效身份证件进行实名认证，未成年人将纳入防沉迷系统。"));
			break;
		case "data/install":
		case "data/create_role":
		case "data/login":
		case "data/level":
		case "data/heart":
			reports.computeIfAbsent(path, k -> new ArrayList<Map<String, String>>()).add(f);
			StandInServer.json(ex, obj("ok", "1"));
			break;
		case "pay/create_order_new":
			createOrder(ex, base, f);
			break;
		case "pay/page":
			payPage(ex, base, f.getOrDefault("order_id", ""));
			break;
		case "pay/result":
			Order o = orders.get(f.getOrDefault("order_id", ""));
			boolean paid = o != null && o.paid && "1".equals(f.get("status"));
			page(ex, paid ? "支付成功" : "支付未完成", "", "<p>订单 " + escape(f.getOrDefault("order_id", "")) + (paid ? " 已支付。" : " 未支付。") + "</p>");
			break;
		case "center/index":
			center(ex, tokens.get(f.getOrDefault("access_token", "")));
			break;
		case "center/forgetpassword":
			forgetPassword(ex, f);
			break;
		default:
			StandInServer.reply(ex, 404, "text/plain", "not found: " + path);
		}
	}

	private static Account create(String name, String password, String imei) {
		Account a = new Account();
		a.id = String.valueOf(nextId++);
		a.name = name;
		a.pwd = hash(password);
		if (imei != null)
			a.imeis.add(imei);
		accounts.put(name, a);
		return a;
	}

	/** A one-time login code for oauth2/token; the device is remembered for the account. */
	private static String code(Account a, Map<String, String> f) {
		if (f.get("imei") != null)
			a.imeis.add(f.get("imei"));
		String code = hex(8);
		codes.put(code, a);
		return code;
	}

	/** The token's account, or an error answer and null. */
	private static Account user(HttpExchange ex, Map<String, String> f) throws IOException {
		Account a = tokens.get(f.getOrDefault("access_token", ""));
		if (a == null)
			error(ex, "access_token 无效，请重新登录");
		return a;
	}

	/** The account by name, user id or bound phone, or null. */
	private static Account find(String key) {
		for (Account a : accounts.values())
			if (a.name.equals(key) || a.id.equals(key))
				return a;
		return byPhone(key == null ? "" : key);
	}

	private static Account byPhone(String phone) {
		for (Account a : accounts.values())
			if (!phone.isEmpty() && a.phone.equals(phone))
				return a;
		return null;
	}

	private static void sendSms(HttpExchange ex, String phone) throws IOException {
		if (!validPhone(phone)) {
			error(ex, "手机号码格式不正确");
			return;
		}
		newSms(phone);
		StandInServer.json(ex, obj("ok", "1"));
	}

	private static void newSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		sms.put(phone, code);
		System.out.println("[standin] sms code for " + phone + ": " + code);
	}

	/** Whether the code is the one last sent to the phone; a right code is used up. */
	private static boolean takeSms(String phone, String code) {
		if (code == null || !code.equals(sms.get(phone)))
			return false;
		sms.remove(phone);
		return true;
	}

	private static void identity(HttpExchange ex, Map<String, String> f) throws IOException {
		Account a = tokens.get(f.getOrDefault("access_token", ""));
		String name = f.getOrDefault("name", ""), id = f.getOrDefault("identity", "").toUpperCase();
		LocalDate birth = birthDate(id);
		String msg = a == null ? "access_token 无效，请重新登录"
				: !name.matches("[\\u4e00-\\u9fa5·]{2,15}") ? "请输入真实姓名（2-15个汉字）"
				: birth == null ? "身份证号码有误" : null;
		if (msg != null) {
			StandInServer.json(ex, obj("ok", "0", "msg", msg));
			return;
		}
		a.idNumber = id;
		boolean adult = !birth.plusYears(18).isAfter(LocalDate.now());
		StandInServer.json(ex, obj("ok", "1", "flag", adult, "msg", adult ? "实名认证成功"
				: "您未满18周岁，已纳入防沉迷系统：游戏时长受限，且不能充值。"));
	}

	/** The birth date of a well-formed 18-digit ID number (check digit included), or null. */
	private static LocalDate birthDate(String id) {
		if (!id.matches("\\d{17}[0-9X]"))
			return null;
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * w[i];
		if ("10X98765432".charAt(sum % 11) != id.charAt(17))
			return null;
		try {
			LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
			return birth.isAfter(LocalDate.now()) ? null : birth;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void createOrder(HttpExchange ex, String base, Map<String, String> f) throws IOException {
		Account a = user(ex, f);
		if (a == null)
			return;
		if (!a.id.equals(f.get("user_id")))
			error(ex, "用户信息不匹配");
		else if (f.getOrDefault("app_order_id", "").isEmpty() || f.getOrDefault("product_id", "").isEmpty())
			error(ex, "订单信息不完整");
		else {
			Order o = new Order();
			o.fields = f;
			String id = "DR" + System.currentTimeMillis() + "-" + (orders.size() + 1);
			orders.put(id, o);
			StandInServer.json(ex, obj("ok", "1", "order_id", id, "pay_url", root(ex, base) + "pay/page?order_id=" + id));
		}
	}

	private static void payPage(HttpExchange ex, String base, String id) throws IOException {
		Order o = orders.get(id);
		if (o == null) {
			StandInServer.reply(ex, 404, "text/html", "<html><body>订单不存在</body></html>");
		} else if (o.paid) {
			ex.getResponseHeaders().set("Location", root(ex, base) + "pay/result?order_id=" + id + "&status=1");
			StandInServer.reply(ex, 302, "text/html", "");
		} else {
			page(ex, "支付", "<meta http-equiv=\"refresh\" content=\"3\">", "<p>订单 " + escape(id) + "：" + escape(o.fields.getOrDefault("product_name", ""))
					+ "</p><p>等待支付完成…</p>");
		}
	}

	private static void center(HttpExchange ex, Account a) throws IOException {
		String body = a == null ? "<p>登录已过期，请重新登录。</p>"
				: "<p>账号：" + escape(a.name) + "</p><p>手机：" + (a.phone.isEmpty() ? "未绑定" : mask(a.phone)) + "</p>"
				+ "<p>实名认证：" + (a.idNumber.isEmpty() ? "未认证" : "已认证") + "</p>"
				+ "<button onclick=\"android.startSwitchUser('{}')\">切换账号</button>"
				+ "<button onclick=\"android.startLoginOut('{}')\">退出登录</button>";
		page(ex, "用户中心", "", body + callButton());
	}

	/** Reset a password with a code sent to the account's phone: send (phone), then phone + code + password. */
	private static void forgetPassword(HttpExchange ex, Map<String, String> f) throws IOException {
		String phone = f.getOrDefault("phone", ""), msg = "";
		Account a = byPhone(phone);
		if (!phone.isEmpty() && a == null)
			msg = "该手机号未绑定账号";
		else if (f.containsKey("send") && validPhone(phone)) {
			newSms(phone);
			msg = "验证码已发送";
		} else if (a != null && !f.getOrDefault("password", "").isEmpty()) {
			if (takeSms(phone, f.get("code"))) {
				a.pwd = hash(f.get("password"));
				msg = "账号 " + escape(a.name) + " 的密码已重置";
			} else
				msg = "验证码错误";
		}
		page(ex, "找回密码", "", "<p>" + msg + "</p><form method=\"post\">手机号 <input name=\"phone\" value=\"" + escape(phone) + "\">"
				+ "<button name=\"send\" value=\"1\">获取验证码</button><br>验证码 <input name=\"code\"><br>"
				+ "新密码 <input type=\"password\" name=\"password\"><br><button>重置密码</button></form>"
				+ "<p><a href=\"tel:" + SERVICE_PHONE + "\">" + SERVICE_PHONE + "</a></p>" + callButton());
	}

	private static String callButton() {
		return "<button onclick=\"android.startCallPhone('{&quot;phone&quot;:&quot;" + SERVICE_PHONE + "&quot;}')\">联系客服</button>";
	}

	/** A small page that tells the app bridge its title when loaded. */
	private static void page(HttpExchange ex, String title, String head, String body) throws IOException {
		StandInServer.reply(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + head + "<title>" + title + "</title>"
				+ "<script>window.onload=function(){if(window.android&&android.startTitle)android.startTitle('{\"title\":\"" + title + "\"}');};</script>"
				+ "</head><body><h3>" + title + "</h3>" + body + "</body></html>");
	}

	/** http://host:port/base/ as the client reached it. */
	private static String root(HttpExchange ex, String base) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + StandInServer.PORT) + base;
	}

	private static boolean validName(String name) {
		return name != null && name.matches("[A-Za-z0-9]{6,20}") && !name.matches("\\d+");
	}

	private static boolean validPhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** The stored form of a password: an MD5 the client made is kept, a plain one is hashed like the client's. */
	private static String hash(String password) {
		if (password == null)
			return "";
		if (password.matches("[0-9A-F]{32}"))
			return password;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02X", random.nextInt(256)));
		return sb.toString();
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	private static String mask(String phone) {
		return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	private static void error(HttpExchange ex, String msg) throws IOException {
		StandInServer.json(ex, obj("error", msg));
	}

	/** A JSON object from key/value pairs: String values are quoted, others (numbers, booleans, built arrays) written as they are. */
	private static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':')
					.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
