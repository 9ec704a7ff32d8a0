/*
 * Builds OAuth 1.0a Authorization headers and signed query strings for the three-legged flow,
 * xAuth login and signed API calls. Each public builder takes a fresh sorted map from oauthParams
 * and adds its own parameters. sign then adds oauth_signature to that same map, and header or
 * query renders it. The properties load once when the class initializes. The static campusNetwork
 * flag picks the base URL that every later builder signs against.
 */
package cn.edu.cylerex.i.util.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a (HMAC-SHA1) and xAuth signing for the open platform, with the addresses and the
 * consumer read from appsdnu.properties.
 */
public class AppSDNU {
	/**
	 * Only read after the static block; besides the addresses it holds CONSUMER_KEY and
	 * CONSUMER_SECRET for oauthParams and sign.
	 */
	private static final Properties settings = new Properties();
	private static boolean campusNetwork = false;

	static {
		// getResourceAsStream gives null when the file is not on the classpath, and load then
		// throws NullPointerException, so both failures stop class initialization with
		// IllegalStateException.
		try (InputStream in = AppSDNU.class.getResourceAsStream("/appsdnu.properties")) {
			settings.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("appsdnu.properties is missing", e);
		}
	}

	/**
	 * The setting for one of Constants' keys; BASE_URL follows setNetworkstate.
	 */
	public static String get(int key) {
		switch (key) {
		case Constants.BASE_URL:
			return settings.getProperty(campusNetwork ? "CAMPUS_BASE_URL" : "BASE_URL");
		case Constants.AUTH_URL:
			return settings.getProperty("AUTH_URL");
		case Constants.REST_URL:
			return settings.getProperty("REST_URL");
		case Constants.REF_URL:
			return settings.getProperty("REF_URL");
		case Constants.REQ_URL:
			return settings.getProperty("REQ_URL");
		default:
			return null;
		}
	}

	/**
	 * Applies process-wide: headers already built keep the base they were signed for, and only
	 * later calls use the new one.
	 */
	public static void setNetworkstate(boolean state) {
		campusNetwork = state;
	}

	/**
	 * A null or empty token leaves oauth_token out, and secret serves as the token secret in the
	 * signing key.
	 */
	public static String requestTokenNative(String token, String secret, String nonce) {
		Map<String, String> params = oauthParams(nonce, token);
		return header(sign("GET", get(Constants.BASE_URL) + get(Constants.REQ_URL), params, secret));
	}

	/**
	 * Second leg: signs with the request token and its secret and adds oauth_verifier.
	 */
	public static String doAccessTokenNative(String token, String tokenSecret, String verifier,
			String nonce) {
		Map<String, String> params = oauthParams(nonce, token);
		params.put("oauth_verifier", verifier);
		return header(sign("GET", get(Constants.BASE_URL) + get(Constants.AUTH_URL), params,
				tokenSecret));
	}

	/**
	 * xAuth: there is no token, so the signing key is the consumer secret followed by a bare '&',
	 * and the credentials travel as signed parameters inside the header.
	 */
	public static String doAccessTokenNative(String username, String password, String nonce) {
		Map<String, String> params = oauthParams(nonce, "");
		params.put("x_auth_username", username);
		params.put("x_auth_password", password);
		params.put("x_auth_mode", "client_auth");
		return header(sign("GET", get(Constants.BASE_URL) + get(Constants.AUTH_URL), params, ""));
	}

	public static String doMethodNative(String url, String tokenKey, String tokenSecret,
			String nonce) {
		return doMethodNative(url, "GET", tokenKey, tokenSecret, nonce);
	}

	/**
	 * sign puts the pairs of a query in url into the base string, but the returned header does not
	 * carry them, so the request must use the same url unchanged and mode as its HTTP method.
	 */
	public static String doMethodNative(String url, String mode, String tokenKey,
			String tokenSecret, String nonce) {
		return header(sign(mode, url, oauthParams(nonce, tokenKey), tokenSecret));
	}

	/**
	 * The consumer-signed parameters as a query string, for a platform page to check the app.
	 */
	public static String getRequestPara(String nonce) {
		return query(sign("GET", get(Constants.BASE_URL), oauthParams(nonce, ""), ""));
	}

	public static String getMyappRequestPara(String nonce, String userID, String tokenKey) {
		Map<String, String> params = oauthParams(nonce, "");
		params.put("userid", userID);
		params.put("token", tokenKey);
		return query(sign("GET", get(Constants.BASE_URL), params, ""));
	}

	/**
	 * Always a new TreeMap, so rendered output lists parameters in key order; the timestamp is
	 * whole seconds, e.g. 1700000000999 ms gives 1700000000, and the nonce is used as given.
	 */
	private static Map<String, String> oauthParams(String nonce, String token) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("oauth_consumer_key", settings.getProperty("CONSUMER_KEY"));
		params.put("oauth_nonce", nonce);
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
		if (token != null && token.length() > 0)
			params.put("oauth_token", token);
		return params;
	}

	/**
	 * Adds oauth_signature over the method, the URL and both the given params and the URL's
	 * query params (RFC 5849, 3.4).
	 */
	private static Map<String, String> sign(String method, String url, Map<String, String> params,
			String tokenSecret) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (Map.Entry<String, String> e : params.entrySet())
			pairs.add(new String[] { encode(e.getKey()), encode(e.getValue()) });
		int query = url.indexOf('?');
		if (query >= 0) {
			// Each pair is split at its first '='; 'flag' alone gets an empty value, and empty
			// pieces, as in 'a=1&&b=2', are skipped.
			for (String pair : url.substring(query + 1).split("&")) {
				if (pair.length() == 0)
					continue;
				int eq = pair.indexOf('=');
				pairs.add(new String[] { encode(eq < 0 ? pair : pair.substring(0, eq)),
						encode(eq < 0 ? "" : pair.substring(eq + 1)) });
			}
			// The base-string URL must leave out the query, so it is cut only after its pairs were
			// collected.
			url = url.substring(0, query);
		}
		// Pairs sort by name, then by value for repeated names: b=2, a=1, a=0 become a=0&a=1&b=2.
		pairs.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : pairs)
			normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
		String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
		// With a null or empty token secret the key still keeps its '&', as xAuth and the
		// consumer-only strings need.
		String key = encode(settings.getProperty("CONSUMER_SECRET")) + "&"
				+ encode(tokenSecret == null ? "" : tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// The signature goes into the caller's map, so header or query can render the returned
			// map directly.
			params.put("oauth_signature", Base64.getEncoder().encodeToString(
					mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	private static String header(Map<String, String> params) {
		return "OAuth " + join(params, ", ", "\"");
	}

	private static String query(Map<String, String> params) {
		return join(params, "&", "");
	}

	private static String join(Map<String, String> params, String separator, String quote) {
		StringBuilder joined = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
			joined.append(joined.length() > 0 ? separator : "").append(encode(e.getKey()))
					.append('=').append(quote).append(encode(e.getValue())).append(quote);
		return joined.toString();
	}

	/** RFC 3986 percent-encoding. */
	private static String encode(String s) {
		// URLEncoder form-encodes, so its '+' for a space, its bare '*' and its escaped '~' are
		// rewritten: 'a b*~' becomes a%20b%2A~.
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
				.replace("%7E", "~");
	}
}
