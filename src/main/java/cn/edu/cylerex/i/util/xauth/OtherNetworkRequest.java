/*
 * Sends an OkHttp request on a new background thread with the client from HttpFetcher and posts
 * the outcome to the caller's Handler: what 1 carries the response body as a String, and what 0
 * carries the exception.
 */
package cn.edu.cylerex.i.util.xauth;

import android.os.Handler;
import android.os.Message;

import cn.edu.cylerex.i.util.oauth.HttpFetcher;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OtherNetworkRequest {
	public static void startConnect(Handler mHandler,Request request,int timeout){
		OkHttpClientThread mOkHttpClientThread= new OkHttpClientThread(mHandler,timeout,request);
		new Thread(mOkHttpClientThread).start();
	}


	private static class OkHttpClientThread implements Runnable {

		private Handler mhandler;
		private int timeout;
		private Request request;

		OkHttpClientThread(Handler mHandler,int timeout,Request request){
			this.mhandler = mHandler;
			this.timeout = timeout;
			this.request = request;
		}

		@Override
		public void run() {

			OkHttpClient mOkHttpClient = HttpFetcher.getOkHttpInstance();
			Message message =null;
			try {
				// execute blocks only this worker thread, and any exception, including one raised
				// while reading the body, becomes a what 0 message.
				Response response = mOkHttpClient.newCall(request).execute();
				message = mhandler.obtainMessage(1,response
						.body().string());//1 success
			} catch (Exception e) {
				message = mhandler.obtainMessage(0, e);//0 failure
			}
			
			if (message != null) {
				message.sendToTarget();
			}
		}

	}


}
