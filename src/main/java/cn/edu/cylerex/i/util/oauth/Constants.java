/*
 * Integer keys that Oauth passes to AppSDNU.get to look up parts of service URLs.
 */
package cn.edu.cylerex.i.util.oauth;

public class Constants {
	public static final int BASE_URL = 4;
	public static final int AUTH_URL = 5;
	public static final int REST_URL = 6;
	public static final int REF_URL = 7;
	public static final int REQ_URL = 8;
}
