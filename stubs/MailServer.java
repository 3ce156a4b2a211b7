// Stand-in for the outside servers the app talks to: the area server (mail-area.example) and the
// area mail servers. Plain JDK; every answer is computed from the data file and the request.
// Start: java stubs/MailServer.java stubs/mailserver.txt   (port 80, answers by the Host header)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MailServer {
	static final Charset GB = Charset.forName("GB2312");
	static final String KEY = "YOUR_3DES_KEY_24_CHARS__";
	static final String IV = "12345678";

	record Area(String code, String url, String name) {
		String host() {
			return url.replaceFirst("^https?://", "").replaceFirst("[:/].*$", "");
		}
	}

	record Account(String username, String password, String areaCode, String mailUserName, String role) {
	}

	record Mail(String mailUserName, String time, String sender, String title) {
	}

	static final List<Area> areas = new ArrayList<>();
	static final List<Account> accounts = new ArrayList<>();
	static final List<Mail> mails = new ArrayList<>();
	static int version;
	static String dataFile;
	static final Map<String, Account> sessions = new ConcurrentHashMap<>();
	static final Set<Integer> read = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		dataFile = args[0];
		for (String line : Files.readAllLines(Path.of(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 6);
			switch (f[0]) {
			case "area" -> areas.add(new Area(f[1], f[2], f[3]));
			case "account" -> accounts.add(new Account(f[1], f[2], f[3], f[4], f[5]));
			case "mail" -> mails.add(new Mail(f[1], f[2] + " " + f[3], f[4], f[5]));
			case "version" -> version = Integer.parseInt(f[1]);
			default -> {
			}
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", MailServer::handle);
		server.start();
		System.out.println("MailServer ready");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			switch (path) {
			case "/phone_mail_balance.php" -> json(ex, balance());
			case "/get_area_list.php" -> json(ex, areaList());
			case "/get_url_by_code.php" -> json(ex, urlByCode(q.get("areaCode")));
			case "/src/mailInterFace.php" -> mailInterface(ex, q);
			case "/src/webmail_android_index.php" -> html(ex, sessions.containsKey(sid(ex, q))
					? inbox(sessions.get(sid(ex, q)), sid(ex, q)) : "会话已失效，请重新登录");
			case "/yjt.apk" -> send(ex, 200, "application/vnd.android.package-archive",
					Files.readAllBytes(Path.of(dataFile).resolveSibling("yjt.apk")));
			case "/src/read_body.php" -> html(ex, readBody(sessions.get(sid(ex, q)), q.get("id")));
			case "/src/webmail_android_logout.php" -> {
				sessions.remove(sid(ex, q));
				html(ex, "您已安全退出邮箱");
			}
			default -> send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> params(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), GB));
				}
			}
		}
		return map;
	}

	/** The area with the fewest open sessions; ties go to the first in the file. */
	static String balance() {
		Area best = null;
		long fewest = Long.MAX_VALUE;
		for (Area a : areas) {
			long open = sessions.values().stream().filter(s -> s.areaCode().equals(a.code())).count();
			if (open < fewest) {
				best = a;
				fewest = open;
			}
		}
		return "{\"result\":\"1\",\"url\":" + quote(best.url()) + ",\"areaCode\":" + quote(best.code()) + "}";
	}

	static String areaList() {
		List<String> items = new ArrayList<>();
		for (Area a : areas) {
			items.add("{\"areaCode\":" + quote(a.code()) + ",\"areaName\":" + quote(a.name()) + ",\"mail_url\":"
					+ quote(a.url()) + "}");
		}
		return "[" + String.join(",", items) + "]";
	}

	static String urlByCode(String code) {
		for (Area a : areas) {
			if (a.code().equals(code)) {
				return "{\"result\":\"1\",\"mail_url\":" + quote(a.url()) + "}";
			}
		}
		return "{\"result\":\"0\"}";
	}

	static void mailInterface(HttpExchange ex, Map<String, String> q) throws Exception {
		Map<String, String> data = parseFlatJson(q.get("data"));
		String host = host(ex);
		switch (data.getOrDefault("command", "")) {
		case "androidLogin" -> login(ex, host, decrypt(data.get("username")), decrypt(data.get("userpwd")));
		case "androidUpdate" -> json(ex, version > Integer.parseInt(data.getOrDefault("softver", "0"))
				? "{\"result\":\"1\",\"url\":" + quote("http://" + host + "/yjt.apk") + "}" : "{\"result\":\"0\"}");
		case "androidNotify" -> json(ex, newestMail(host, sid(ex, q)));
		case "androidIndex", "phoneToTxl" -> {
			Account account = null;
			for (Account a : accounts) {
				if (a.mailUserName().equals(decrypt(data.get("username")))
						&& a.password().equals(decrypt(data.get("userpwd")))) {
					account = a;
				}
			}
			html(ex, account == null ? "账号或密码错误"
					: data.get("command").equals("androidIndex") ? inbox(account, null) : contacts(account));
		}
		default -> json(ex, "{\"result\":\"0\",\"errmsg\":\"unknown command\"}");
		}
	}

	static void login(HttpExchange ex, String host, String username, String password) throws IOException {
		Account account = null;
		for (Account a : accounts) {
			if (a.username().equals(username) && a.password().equals(password) && host.equals(areaOf(a).host())) {
				account = a;
			}
		}
		String body;
		if (account == null) {
			body = "<vcom><result>0</result><errmsg>账号或密码错误</errmsg></vcom>";
		} else {
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, account);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
			body = "<vcom><result>1</result><errmsg/><mailUserName>" + account.mailUserName()
					+ "</mailUserName><mailIndexUrl>http://" + host + "/src/webmail_android_index.php?sid=" + sid
					+ "</mailIndexUrl><userRole>" + account.role() + "</userRole></vcom>";
		}
		send(ex, 200, "text/xml; charset=GB2312",
				("<?xml version=\"1.0\" encoding=\"GB2312\"?>" + body).getBytes(GB));
	}

	/** The session user's newest mail and unread count. */
	static String newestMail(String host, String sid) {
		Account account = sessions.get(sid);
		if (account == null) {
			return "{\"result\":\"0\",\"errcode\":\"1\",\"errmsg\":\"会话已失效\"}";
		}
		int newest = -1;
		int unread = 0;
		for (int id = 0; id < mails.size(); id++) {
			if (mails.get(id).mailUserName().equals(account.mailUserName())) {
				unread += read.contains(id) ? 0 : 1;
				if (newest < 0 || mails.get(id).time().compareTo(mails.get(newest).time()) > 0) {
					newest = id;
				}
			}
		}
		if (newest < 0) {
			return "{\"result\":\"1\",\"unReadNum\":\"0\"}";
		}
		Mail mail = mails.get(newest);
		return "{\"result\":\"1\",\"unReadNum\":\"" + unread + "\",\"latesttime\":" + quote(mail.time())
				+ ",\"title\":" + quote(mail.title()) + ",\"sender\":" + quote(mail.sender()) + ",\"mailUrl\":"
				+ quote("http://" + host + "/src/read_body.php?sid=" + sid + "&id=" + newest) + "}";
	}

	/** One mail of the session user; reading it marks it read. */
	static String readBody(Account account, String id) {
		int n = id != null && id.matches("\\d+") ? Integer.parseInt(id) : -1;
		if (account == null || n < 0 || n >= mails.size() || !mails.get(n).mailUserName().equals(account.mailUserName())) {
			return "没有这封邮件";
		}
		read.add(n);
		Mail mail = mails.get(n);
		return "<h3>" + mail.title() + "</h3><p>发件人：" + mail.sender() + "</p><p>时间：" + mail.time() + "</p>";
	}

	/** The session named by the sid parameter, else by the JSESSIONID cookie. */
	static String sid(HttpExchange ex, Map<String, String> q) {
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		Matcher m = Pattern.compile("JSESSIONID=(\\w+)").matcher(cookie);
		return q.getOrDefault("sid", m.find() ? m.group(1) : "");
	}

	/** The user's mails, newest first; with a session each links to its read_body page. */
	static String inbox(Account account, String sid) {
		StringBuilder list = new StringBuilder("<h3>收件箱 " + account.mailUserName() + "</h3><ul>");
		for (int id = mails.size() - 1; id >= 0; id--) {
			Mail mail = mails.get(id);
			if (mail.mailUserName().equals(account.mailUserName())) {
				String title = sid == null ? mail.title()
						: "<a href=\"/src/read_body.php?sid=" + sid + "&amp;id=" + id + "\">" + mail.title() + "</a>";
				list.append("<li>").append(mail.time()).append(' ').append(mail.sender()).append(' ').append(title)
						.append("</li>");
			}
		}
		return list.append("</ul>").toString();
	}

	/** The other accounts of the user's area. */
	static String contacts(Account account) {
		StringBuilder list = new StringBuilder("<h3>通讯录 " + areaOf(account).name() + "</h3><ul>");
		for (Account a : accounts) {
			if (a.areaCode().equals(account.areaCode()) && a != account) {
				list.append("<li>").append(a.mailUserName()).append("</li>");
			}
		}
		return list.append("</ul>").toString();
	}

	static Area areaOf(Account account) {
		return areas.stream().filter(a -> a.code().equals(account.areaCode())).findFirst().orElseThrow();
	}

	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "");
	}

	/** The client's data: a flat JSON object of string values. */
	static Map<String, String> parseFlatJson(String json) {
		Map<String, String> map = new LinkedHashMap<>();
		if (json != null) {
			Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
			while (m.find()) {
				map.put(m.group(1), m.group(2));
			}
		}
		return map;
	}

	static String decrypt(String hex) {
		try {
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes(GB))),
					new IvParameterSpec(IV.getBytes(GB)));
			return new String(cipher.doFinal(bytes), GB);
		} catch (Exception e) {
			return "";
		}
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8",
				("<html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>")
						.getBytes(StandardCharsets.UTF_8));
	}

	static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
