/*
 * Checks, with no server, Oauth's parsing of the request-token reply and the callback address, and
 * its token setter, relying on Oauth's static state.
 */
package cn.edu.cylerex.i.util.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OauthTest {
	@Test
	public void requestTokenAndVerifierAreParsed() {
		assertNull(Oauth.requestTokenUrl(false));
		assertTrue(Oauth.decodeRequestToken("oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"));
		String authorize = AppSDNU.get(Constants.BASE_URL) + "authorize?oauth_token=rt";
		assertEquals(authorize, Oauth.requestTokenUrl(false));
		assertEquals(authorize + "&forcelogin=true", Oauth.requestTokenUrl(true));
		// A reply without a secret, or not a reply at all, gives false and keeps the request token
		// decoded before.
		assertFalse(Oauth.decodeRequestToken("oauth_token=other"));
		assertFalse(Oauth.decodeRequestToken("error"));
		assertEquals(authorize, Oauth.requestTokenUrl(false));

		// The verifier is also found in the fragment of the address.
		assertTrue(Oauth.setOauthVerifier("http://host/callback#oauth_verifier=ab12&x=1"));
		assertFalse(Oauth.setOauthVerifier("http://host/callback"));
	}

	@Test
	public void accessTokenChangesOnlyWithBothParts() {
		Oauth.setToken("key", "secret");
		assertEquals("key&secret", Oauth.getToken());
		// A null key leaves the stored pair unchanged.
		Oauth.setToken(null, "other");
		assertEquals("key&secret", Oauth.getToken());
	}
}
