/*
 * Runs an OAuth-style token exchange whose state lives in static fields shared by every caller and
 * thread. requestToken stores a temporary token pair in oauthToken and oauthTokenSecret, and
 * requestTokenUrl turns that token into an authorize URL. setOauthVerifier then reads the verifier
 * from the callback, and doAccessToken exchanges all three values for the pair kept in tokenKey
 * and tokenSecret. doMethod signs later calls with that pair. AppSDNU native calls build each
 * Authorization header, and HttpFetcher sends it. startThread runs each step off the main thread
 * and posts the result string to a Handler, so callers must order REQ_TOKEN, then verifier, then
 * ACC_TOKEN, then METHOD.
 */
package cn.edu.cylerex.i.util.oauth;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Oauth {
	/**
	 * Used as Message.what; ERROR replaces the flag's code whenever the result string is "error".
	 */
	public final static int ERROR = 0;
	public final static int METHOD = 1;
	public final static int ACC_TOKEN = 2;
	public final static int REQ_TOKEN = 3;

	private static String tokenKey = "";
	private static String tokenSecret = "";
	private static String oauthToken = "";
	private static String oauthTokenSecret = "";
	private static String oauth_verifier = "";

	/**
	 * Connection timeout in milliseconds, passed to HttpFetcher.
	 */
	private static final int _fetchTimeout = 5000;

	public static void startThread(Handler mHandler, String url, int flag,
			Activity activity) {
		OauthThread method = new OauthThread(activity, mHandler, url, flag);
		new Thread(method).start();
	}

	private static class OauthThread implements Runnable {
		private Activity activityThread;
		private Handler handlerThread;
		private String urlThread;
		private int flag;

		public OauthThread(Activity activity, Handler handler, String url,
				int flag) {
			activityThread = activity;
			handlerThread = handler;
			urlThread = url;
			this.flag = flag;
		}

		@Override
		public void run() {
			String result = "";
			Message message = null;
			// METHOD with a null url, or ACC_TOKEN before any request token exists, leaves message
			// null and result empty, so no message is sent.
			switch (flag) {
			case Oauth.METHOD:
				if (urlThread != null) {
					result = doMethod(urlThread);
					message = handlerThread.obtainMessage(Oauth.METHOD, result);
				}
				break;
			case Oauth.ACC_TOKEN:
				if (oauthToken.length() > 1) {
					result = doAccessToken();
					message = handlerThread.obtainMessage(Oauth.ACC_TOKEN,
							result);
				}
				break;
			case Oauth.REQ_TOKEN:
				result = requestToken();
				message = handlerThread.obtainMessage(Oauth.REQ_TOKEN, result);
			}

			// A null activity means no message is ever sent, and a finishing activity drops the
			// result.
			if (activityThread != null) {
				if (activityThread.isFinishing()) {
					return;
				}
				if (result.equals("error")) {
					message = handlerThread.obtainMessage(ERROR, result);
				}
				if (message != null) {
					message.sendToTarget();
				}
			}
		}
	}

	public static boolean setOauthVerifier(String data) {
		Map<String, String> requestMap = new HashMap<String, String>();
		// The text after the first '#' is parsed, and with no '#' indexOf gives -1, so the whole
		// string is used; for "cb#oauth_token=a&oauth_verifier=v" the verifier becomes "v". Values
		// are not URL-decoded, and pairs such as "k" or "k=a=b" are skipped.
		data = data.substring(data.indexOf("#") + 1);
		String[] pairs = data.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			String[] keyValue = pair.split("=");
			if (keyValue.length == 2)
				requestMap.put(keyValue[0], keyValue[1]);
		}
		if (requestMap.get("oauth_verifier") != null) {
			oauth_verifier = requestMap.get("oauth_verifier");
			return true;
		} else
			return false;
	}

	public static String requestTokenUrl(boolean forceRenew) {
		// A length of 0 or 1 is treated as having no request token yet, so null is returned.
		if (oauthToken.length() > 1) {
			if (forceRenew)
				return AppSDNU.get(Constants.BASE_URL) + "authorize?oauth_token="
						+ oauthToken + "&forcelogin=true";
			else
				return AppSDNU.get(Constants.BASE_URL) + "authorize?oauth_token="
						+ oauthToken;
		} else {
			return null;
		}
	}

	public static void setToken(String key, String secret) {
		if (key != null && secret != null) {
			tokenKey = key;
			tokenSecret = secret;
		}
	}

	/**
	 * Joins key and secret, for example "k&s"; before any setToken call the result is just "&".
	 */
	public static String getToken() {
		return tokenKey + "&" + tokenSecret;
	}

	private static void getToken(String data) {
		Map<String, String> userMap = new HashMap<String, String>();
		String[] pairs = data.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			String[] keyValue = pair.split("=");
			if (keyValue.length == 2)
				userMap.put(keyValue[0], keyValue[1]);
		}
		// If either field is missing, for example when result is "error", setToken keeps the
		// previous pair.
		setToken(userMap.get("oauth_token"), userMap.get("oauth_token_secret"));
	}

	private static String doAccessToken() {
		UUID uuid = UUID.randomUUID();
		// Nonce: 32 hex characters from a random UUID with its dashes removed.
		String uuidStr = uuid.toString().replaceAll("-", "");
		String header = AppSDNU.doAccessTokenNative(oauthToken, oauthTokenSecret,
				oauth_verifier, uuidStr);
		String result = HttpFetcher.GetRemoteContent(AppSDNU.get(Constants.BASE_URL)
				+ AppSDNU.get(Constants.AUTH_URL), _fetchTimeout, header);
		Log.d("Test_jni","the header is received");
		getToken(result);
		return result;
	}

	private static String requestToken() {
		UUID uuid = UUID.randomUUID();
		String uuidStr = uuid.toString().replaceAll("-", "");
		String header = AppSDNU.requestTokenNative("", "", uuidStr);
		String result = HttpFetcher.GetRemoteContent(AppSDNU.get(Constants.BASE_URL)
				+ AppSDNU.get(Constants.REQ_URL), _fetchTimeout, header);
		// The boolean result is ignored; run() checks only whether the returned string is "error".
		decodeRequestToken(result);
		return result;
	}

	public static boolean decodeRequestToken(String data) {
		Map<String, String> requestMap = new HashMap<String, String>();
		String[] pairs = data.split("&");

		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			String[] keyValue = pair.split("=");
			if (keyValue.length == 2)
				requestMap.put(keyValue[0], keyValue[1]);
		}
		// Both fields are required, and otherwise the stored request token stays unchanged, so a
		// later ACC_TOKEN can still use an older one.
		if (requestMap.get("oauth_token") != null
				&& requestMap.get("oauth_token_secret") != null) {
			oauthToken = requestMap.get("oauth_token");
			oauthTokenSecret = requestMap.get("oauth_token_secret");
			return true;
		} else
			return false;
	}

	private static String doMethod(String url) {
		String decodedUrl = "";
		UUID uuid = UUID.randomUUID();
		String uuidStr = uuid.toString().replaceAll("-", "");
		try {
			// The header is signed over the decoded URL, while the request itself goes to the URL
			// as given.
			decodedUrl = URLDecoder.decode(url, "UTF-8");
			String header = AppSDNU.doMethodNative(decodedUrl, tokenKey, tokenSecret,
					uuidStr);
			Log.d("Test_jni", "(xauth)the header is from jni");
			return HttpFetcher.GetRemoteContent(url, _fetchTimeout, header);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "error";
		}
	}
}
