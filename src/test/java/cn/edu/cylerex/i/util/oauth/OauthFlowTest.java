/*
 * Runs the three-legged flow against PlatformStub. It gets a request token, then posts the
 * authorize form directly with redirects off, so that the 302 Location carrying the verifier can
 * be read. It then gets the access token and makes a signed REST call whose echoed user shows who
 * authorized it.
 */
package cn.edu.cylerex.i.util.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;

import cn.edu.cylerex.i.util.StubTest;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.PlatformStub;

public class OauthFlowTest extends StubTest {
	@Test
	public void threeLeggedFlowSignsCallsForTheAuthorizingUser() throws Exception {
		Message request = call(h -> Oauth.startThread(h, null, Oauth.REQ_TOKEN, activity));
		assertEquals(Oauth.REQ_TOKEN, request.what);
		String authorize = Oauth.requestTokenUrl(false);
		// The token follows the first '=', since the authorize URL carries oauth_token as its only
		// parameter.
		String token = authorize.substring(authorize.indexOf('=') + 1);
		assertTrue(((String) request.obj).startsWith("oauth_token=" + token + "&"));

		// The user logs in on the authorize page, which redirects to the callback with the verifier.
		Response login = new OkHttpClient.Builder().followRedirects(false).build()
				.newCall(new Request.Builder().url(authorize).post(new FormBody.Builder()
						.add("oauth_token", token).add("username", "alice").add("password", "wonderland")
						.build()).build()).execute();
		assertEquals(302, login.code());
		assertTrue(Oauth.setOauthVerifier(login.header("Location")));

		Message access = call(h -> Oauth.startThread(h, null, Oauth.ACC_TOKEN, activity));
		assertEquals(Oauth.ACC_TOKEN, access.what);
		// getToken joins key and secret with '&', so this rebuilds the body the server replied
		// with.
		assertEquals("oauth_token=" + Oauth.getToken().replace("&", "&oauth_token_secret="), access.obj);

		String url = AppSDNU.get(Constants.BASE_URL) + AppSDNU.get(Constants.REST_URL) + "user?name=a%20b";
		Message method = call(h -> Oauth.startThread(h, url, Oauth.METHOD, activity));
		assertEquals(Oauth.METHOD, method.what);
		assertTrue((String) method.obj, ((String) method.obj).contains("\"user\":\"alice\""));
	}

	@Test
	public void serverDownGivesError() throws Exception {
		stub.stop();
		try {
			Message request = call(h -> Oauth.startThread(h, null, Oauth.REQ_TOKEN, activity));
			assertEquals(Oauth.ERROR, request.what);
		} finally {
			// Restarted so that the other test and the @AfterClass stop find a running server.
			stub = new PlatformStub().start();
		}
	}
}
