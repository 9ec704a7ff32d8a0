/*
 * Stand-in for the university open platform's OAuth 1.0a / xAuth server, so that the library can
 * be tried and tested on this machine. It is not the platform: tokens live in memory and the
 * accounts are those of stubs/accounts.properties. Port, paths and consumer come from the
 * library's src/main/resources/appsdnu.properties. Start it from the project root with
 * java stubs/PlatformStub.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformStub {
	private static final Pattern HEADER_PARAM = Pattern.compile("([^\\s=,]+)=\"([^\"]*)\"");

	/** A token's secret, its user (null for a request token not yet authorized) and verifier. */
	private static class Token {
		final String secret = random();
		final boolean access;
		String user;
		String verifier;

		Token(boolean access, String user) {
			this.access = access;
			this.user = user;
		}
	}

	private final Properties settings = load("src/main/resources/appsdnu.properties");
	private final Properties accounts = load("stubs/accounts.properties");
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final String basePath = URI.create(settings.getProperty("BASE_URL")).getPath();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new PlatformStub().start();
	}

	public PlatformStub start() throws IOException {
		int port = URI.create(settings.getProperty("BASE_URL")).getPort();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				reply(exchange, 400, "text/plain", "bad request: " + e.getMessage());
			}
		});
		server.start();
		System.out.println("Platform stand-in listening on " + settings.getProperty("BASE_URL"));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + basePath;
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());

		if (path.equals(basePath + "callback")) {
			reply(exchange, 200, "text/plain", "Authorized; the app reads the verifier from this address.");
			return;
		}
		if (path.equals(basePath + "authorize")) {
			authorize(exchange, method, base, method.equals("POST") ? form(body) : query);
			return;
		}

		Map<String, String> params = new TreeMap<>(query);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("OAuth ")) {
			Matcher m = HEADER_PARAM.matcher(authorization);
			while (m.find())
				params.put(decode(m.group(1)), decode(m.group(2)));
		}
		String signature = params.remove("oauth_signature");
		Token token = params.containsKey("oauth_token") ? tokens.get(params.get("oauth_token")) : null;
		// Unlike the verification in RFC 5849, 3.2, nothing checks that the nonce and timestamp
		// pair is new or that oauth_version is 1.0, so a replayed request is accepted.
		String reason = signature == null ? "missing signature"
				: !settings.getProperty("CONSUMER_KEY").equals(params.get("oauth_consumer_key")) ? "unknown consumer"
				: !"HMAC-SHA1".equals(params.get("oauth_signature_method")) ? "unsupported signature method"
				: params.containsKey("oauth_token") && token == null ? "unknown token"
				: !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
						signature(method, base + path.substring(basePath.length()), params,
								token == null ? "" : token.secret).getBytes(StandardCharsets.UTF_8))
										? "bad signature" : null;
		if (reason != null) {
			reply(exchange, 401, "text/plain", reason);
		} else if (path.equals(basePath + settings.getProperty("REQ_URL"))) {
			issue(exchange, new Token(false, null));
		} else if (path.equals(basePath + settings.getProperty("AUTH_URL"))) {
			accessToken(exchange, params, token);
		} else {
			// Any known token passes here, even a request token that was never authorized, whose
			// user shows as null; RFC 5849, 3.2 also has the server check the token's
			// authorization.
			reply(exchange, 200, "application/json", "{\"user\":" + json(token == null ? null : token.user)
					+ ",\"host\":" + json(exchange.getRequestHeaders().getFirst("Host"))
					+ ",\"method\":" + json(method) + ",\"path\":" + json(path)
					+ ",\"params\":" + json(params) + ",\"body\":" + json(body) + "}");
		}
	}

	private void authorize(HttpExchange exchange, String method, String base, Map<String, String> form)
			throws IOException {
		Token request = tokens.get(form.getOrDefault("oauth_token", ""));
		if (request == null || request.access) {
			reply(exchange, 401, "text/plain", "unknown request token");
		} else if (method.equals("GET")) {
			reply(exchange, 200, "text/html", "<form method=\"post\" action=\"authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + form.get("oauth_token") + "\">"
					+ "<input name=\"username\"><input type=\"password\" name=\"password\">"
					+ "<button>Log in</button></form>");
		} else if (!knownAccount(form.get("username"), form.get("password"))) {
			reply(exchange, 401, "text/plain", "wrong user name or password");
		} else {
			request.user = form.get("username");
			request.verifier = random();
			exchange.getResponseHeaders().set("Location", base + "callback#oauth_verifier=" + request.verifier);
			reply(exchange, 302, "text/plain", "");
		}
	}

	private void accessToken(HttpExchange exchange, Map<String, String> params, Token request)
			throws IOException {
		String verifier = params.get("oauth_verifier");
		if (verifier != null && request != null && !request.access && verifier.equals(request.verifier)) {
			tokens.remove(params.get("oauth_token"));
			issue(exchange, new Token(true, request.user));
		} else if (verifier == null && "client_auth".equals(params.get("x_auth_mode"))
				&& knownAccount(params.get("x_auth_username"), params.get("x_auth_password"))) {
			issue(exchange, new Token(true, params.get("x_auth_username")));
		} else {
			reply(exchange, 401, "text/plain", verifier != null ? "wrong verifier" : "wrong user name or password");
		}
	}

	private boolean knownAccount(String user, String password) {
		return user != null && password != null && password.equals(accounts.getProperty(user));
	}

	private void issue(HttpExchange exchange, Token token) throws IOException {
		String key = random();
		tokens.put(key, token);
		reply(exchange, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + token.secret);
	}

	/** The HMAC-SHA1 signature of RFC 5849, 3.4, over the parameters as received. */
	private String signature(String method, String url, Map<String, String> params, String tokenSecret) {
		// Pairs follow the map's order of decoded names, whereas RFC 5849, 3.4.1.3.2 sorts by
		// encoded name and then by value.
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : params.entrySet())
			pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		String base = method + "&" + encode(url) + "&" + encode(String.join("&", pairs));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(settings.getProperty("CONSUMER_SECRET")) + "&"
					+ encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			exchange.getResponseBody().write(bytes);
		exchange.close();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ " " + exchange.getRequestURI().getPath() + " " + status);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new TreeMap<>();
		if (text != null)
			for (String pair : text.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
				}
		return values;
	}

	private static String json(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Map) {
			List<String> members = new ArrayList<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				members.add(json(e.getKey()) + ":" + json(e.getValue()));
			return "{" + String.join(",", members) + "}";
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : value.toString().toCharArray())
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return s.append('"').toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String random() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static Properties load(String file) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file + "; start from the project root", e);
		}
		return properties;
	}
}
