/*
 * Blocking HTTP helpers for the OAuth code: a connectivity check and two GetRemoteContent
 * variants, one on Apache HttpClient and one on OkHttp. Both variants send an optional
 * Authorization header and reduce the reply to a single string. A 200 reply returns its body, and
 * a 400 or 401 reply returns the body prefixed with its status. Any other status, or any
 * exception, returns the literal "error", which callers such as Oauth test for. None of these
 * methods may run on the Android main thread because each call blocks on network I/O.
 */
package cn.edu.cylerex.i.util.oauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpFetcher {
	/**
	 * Per-call clients built with newBuilder share this client's connection pool and dispatcher,
	 * so only their settings differ.
	 */
	private static final OkHttpClient okHttpClient = new OkHttpClient();

	/**
	 * The one OkHttp client that every call shares.
	 */
	public static OkHttpClient getOkHttpInstance() {
		return okHttpClient;
	}

	/**
	 * Returns false when the context is null or when there is no active network.
	 */
	public static boolean isNetworkConnected(Context mContext) {
		if (mContext != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();// get the data of net
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Builds a new DefaultHttpClient on every call; timeout sets only the connection timeout, in
	 * milliseconds, and not the read timeout.
	 */
	public static String GetRemoteContent(String url, int timeout,
			String header) {
		try {
			final HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
			final HttpGet getRequest = new HttpGet(url);
			if (header != null) {
				getRequest.setHeader("Authorization", header);
			}
			HttpResponse resp = httpClient.execute(getRequest);
			final int statusCode = resp.getStatusLine().getStatusCode();
			Log.d("test", "15.getStatusCode:" + statusCode);
			// For example, a 401 reply with body "x" becomes "statusCode:401,return is:x", while a
			// 500 reply falls through to "error".
			if (statusCode == HttpStatus.SC_OK) {
				return EntityUtils.toString(resp.getEntity());
			} else if (statusCode == HttpStatus.SC_BAD_REQUEST
					|| statusCode == HttpStatus.SC_UNAUTHORIZED) {
				final String jsonData = EntityUtils.toString(resp.getEntity());
				return "statusCode:" + statusCode + ",return is:" + jsonData;
			}
		} catch (Exception ex) {
			Log.d("Test_jni","the Exception is " + ex.getMessage());
			return "error";
		}
		return "error";
	}

	/**
	 * Sends mode (with requestBody, or null) over OkHttp and maps the status as the HttpClient
	 * version above does; timeout is the connect timeout in milliseconds.
	 */
	public static String GetRemoteContent(String url, String mode, int timeout,
			String header, RequestBody requestBody) {
		try {
			OkHttpClient client = okHttpClient.newBuilder()
					.connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
			Request.Builder request = new Request.Builder().url(url).method(mode, requestBody);
			if (header != null) {
				request.header("Authorization", header);
			}
			// Try-with-resources closes the response so that its connection goes back to the pool.
			try (Response resp = client.newCall(request.build()).execute()) {
				final int statusCode = resp.code();
				Log.d("test", "15.getStatusCode:" + statusCode);
				if (statusCode == HttpStatus.SC_OK) {
					return resp.body().string();
				} else if (statusCode == HttpStatus.SC_BAD_REQUEST
						|| statusCode == HttpStatus.SC_UNAUTHORIZED) {
					return "statusCode:" + statusCode + ",return is:" + resp.body().string();
				}
			}
		} catch (Exception ex) {
			Log.d("Test_jni","the Exception is " + ex.getMessage());
			return "error";
		}
		return "error";
	}

	public static String test() {
		return "There is java";
	}
}
