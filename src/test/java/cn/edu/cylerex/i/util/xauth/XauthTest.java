/*
 * Drives Xauth against PlatformStub: xAuth login, GET and POST calls signed with the returned
 * token, a call without the user's token, signed parameter strings for platform pages, and a
 * separate token per network. Xauth keeps its account, token and network state in statics. So each
 * test sets what it needs first, and the campus test switches the network back in finally.
 */
package cn.edu.cylerex.i.util.xauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;

import cn.edu.cylerex.i.exception.SdnuException;
import cn.edu.cylerex.i.util.StubTest;
import cn.edu.cylerex.i.util.oauth.AppSDNU;
import cn.edu.cylerex.i.util.oauth.Constants;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class XauthTest extends StubTest {
	private static String rest() {
		// Any path under REST_URL reaches PlatformStub's echo branch, which returns the user,
		// Host, method, params and body as JSON.
		return AppSDNU.get(Constants.BASE_URL) + AppSDNU.get(Constants.REST_URL) + "profile?q=a%20b";
	}

	private Message login(String password) throws InterruptedException {
		Xauth.setAccount("alice", password);
		return call(h -> Xauth.startThread(h, null, activity));
	}

	@Test
	public void loginThenSignedCalls() throws Exception {
		Message refused = login("wrong");
		// Refusal and success both arrive with what 2; only the statusCode:401 prefix tells them
		// apart.
		assertEquals(2, refused.what);
		assertTrue(((String) refused.obj).startsWith("statusCode:401,return is:"));
		Message token = login("wonderland");
		assertEquals(2, token.what);
		assertEquals("oauth_token=" + Xauth.tokenKey + "&oauth_token_secret=" + Xauth.tokenSecret, token.obj);

		Message get = call(h -> Xauth.startThread(h, rest(), "GET", activity));
		assertEquals(1, get.what);
		assertTrue((String) get.obj, ((String) get.obj).contains("\"user\":\"alice\""));
		Message post = call(h -> Xauth.startThread(h, rest(), "POST", activity,
				RequestBody.create(MediaType.get("text/plain"), "hello")));
		assertTrue((String) post.obj, ((String) post.obj).contains("\"method\":\"POST\""));
		assertTrue(((String) post.obj).endsWith("\"body\":\"hello\"}"));
		// The echo shows user null, so this call was signed without an access token.
		Message open = call(h -> Xauth.startThread(h, rest(), activity, true));
		assertTrue((String) open.obj, ((String) open.obj).startsWith("{\"user\":null"));
		assertTrue(Xauth.doMethod(rest(), "GET", null).contains("\"user\":\"alice\""));
	}

	@Test
	public void platformPageParametersAreSignedForTheApp() throws Exception {
		Xauth.setAccount(null, null);
		// No account gives SdnuException, and so does an empty tokenKey below.
		assertThrows(SdnuException.class, () -> Xauth.getMyAppParameters("alice"));
		Xauth.setAccount("alice", "wonderland");
		Xauth.tokenKey = "";
		assertThrows(SdnuException.class, () -> Xauth.getMyAppParameters("alice"));
		Xauth.setToken("key", "secret");

		assertTrue(fetch(Xauth.getForgetPassword()).startsWith("{\"user\":null"));
		assertTrue(fetch(Xauth.getMyAppParameters("alice")).contains("\"userid\":\"alice\""));
	}

	private static String fetch(String parameters) throws Exception {
		// The stub checks the signature against this exact address, so a 200 shows the parameters
		// were signed for BASE_URL with only the query after it.
		try (Response page = new OkHttpClient().newCall(new Request.Builder()
				.url(AppSDNU.get(Constants.BASE_URL) + "?" + parameters).build()).execute()) {
			assertEquals(200, page.code());
			return page.body().string();
		}
	}

	@Test
	public void campusNetworkKeepsItsOwnTokenAndBase() throws Exception {
		Xauth.setToken("key", "secret");
		Xauth.saveToken(activity);
		Xauth.setToken("other", "secret");
		// isAnonymous is expected to reload the saved token, which replaces the other key held in
		// memory.
		assertFalse(Xauth.isAnonymous(activity));
		assertEquals("key", Xauth.tokenKey);

		Xauth.setNetworkState(true);
		try {
			assertTrue(Xauth.isAnonymous(activity));
			assertEquals(2, login("wonderland").what);
			Xauth.saveToken(activity);
			assertFalse(Xauth.isAnonymous(activity));
			Message get = call(h -> Xauth.startThread(h, rest(), activity));
			// The echoed Host shows that the call went to the campus base.
			assertTrue((String) get.obj, ((String) get.obj).contains("\"host\":\"localhost:"));
		} finally {
			Xauth.setNetworkState(false);
		}
		assertFalse(Xauth.isAnonymous(activity));
		assertEquals("key", Xauth.tokenKey);
	}
}
