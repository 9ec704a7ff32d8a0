/*
 * Checks that OtherNetworkRequest.startConnect sends the body with what 1, and a failure with what
 * 0 and the IOException as obj. Also checks that HttpFetcher.isNetworkConnected needs a Context.
 */
package cn.edu.cylerex.i.util.xauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.io.IOException;

import org.junit.Test;

import cn.edu.cylerex.i.util.StubTest;
import cn.edu.cylerex.i.util.oauth.AppSDNU;
import cn.edu.cylerex.i.util.oauth.Constants;
import cn.edu.cylerex.i.util.oauth.HttpFetcher;
import okhttp3.Request;

public class NetworkTest extends StubTest {
	@Test
	public void startConnectHandsOnTheBodyOrTheException() throws Exception {
		Message page = call(h -> OtherNetworkRequest.startConnect(h,
				new Request.Builder().url(AppSDNU.get(Constants.BASE_URL) + "callback").build(), 1000));
		assertEquals(1, page.what);
		assertTrue(((String) page.obj).startsWith("Authorized"));
		Message refused = call(h -> OtherNetworkRequest.startConnect(h,
				new Request.Builder().url("http://127.0.0.1:1/").build(), 1000));
		assertEquals(0, refused.what);
		assertTrue(refused.obj instanceof IOException);
	}

	@Test
	public void networkIsConnectedOnlyWithAContext() {
		assertFalse(HttpFetcher.isNetworkConnected(null));
		assertTrue(HttpFetcher.isNetworkConnected(activity));
	}
}
