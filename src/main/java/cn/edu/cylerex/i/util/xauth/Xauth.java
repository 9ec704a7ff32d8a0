/*
 * Runs signed REST calls and access-token fetches on background threads and reports each result to
 * a Handler as a Message. The account credentials and the token pair are static fields shared by
 * every thread. setAccount must come before a token fetch, which parses and stores the token for
 * later signed calls. saveToken and isAnonymous move that pair to and from the preference file
 * picked by setNetworkState. Each request is signed through AppSDNU with a fresh dash-free UUID
 * before HttpFetcher sends it.
 */
package cn.edu.cylerex.i.util.xauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cn.edu.cylerex.i.exception.SdnuException;
import cn.edu.cylerex.i.util.oauth.AppSDNU;
import cn.edu.cylerex.i.util.oauth.Constants;
import cn.edu.cylerex.i.util.oauth.HttpFetcher;
import cn.edu.cylerex.i.util.oauth.Oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.RequestBody;

public class Xauth {
    /**
     * Not final because setNetworkState switches it between two preference file names; the initial
     * value matches networkState false.
     */
    private static String PREF = "WAIWANG_PREF";
    private static final String TOKENSECRET = "TOKEN_SECRET";
    private static final String TOKENKEY = "TOKEN_KEY";


    private static String xauthUsername;
    private static String xauthPassword;

    /**
     * Read when signing non-public calls and stays empty until setToken, getToken or isAnonymous
     * assigns a non-null pair.
     */
    public static String tokenKey = "";
    public static String tokenSecret = "";

    private static final int _fetchTimeout = 5000;


    private static boolean networkState = false;

    public static void setAccount(String username, String password) {
        xauthUsername = username;
        xauthPassword = password;
    }

    /**
     * The overloads differ only in defaults: without a body it is null, and without a mode it is
     * GET. A non-null url makes run do a REST call, while a null url makes it fetch the access
     * token with the stored account instead.
     */
    public static void startThread(Handler mHandler, String url, String mode, Activity activity, RequestBody requestBody) {
        XauthThread method = new XauthThread(activity, mHandler, url, mode, requestBody);
        new Thread(method).start();
    }

    public static void startThread(Handler mHandler, String url, String mode, Activity activity) {
        XauthThread method = new XauthThread(activity, mHandler, url, mode, null);
        new Thread(method).start();
    }

    public static void startThread(Handler mHandler, String url, Activity activity) {
        XauthThread method = new XauthThread(activity, mHandler, url, "GET", null);
        new Thread(method).start();
    }

    /**
     * Public calls are signed with an empty key and secret, so the stored token is not used.
     */
    public static void startThread(Handler mHandler, String url, Activity activity, boolean isPublicInformation) {
        XauthThread method = new XauthThread(activity, mHandler, url, "GET", isPublicInformation);

        new Thread(method).start();
    }

    private static class XauthThread implements Runnable {
        private Handler handlerThread;
        private Activity activityThread;
        private String urlThread;
        private String mode;
        private RequestBody requestBody;
        private boolean isPublicInformation = false;

        public XauthThread(Activity activity, Handler handler, String url, String mode, RequestBody requestBody) {
            this.activityThread = activity;
            this.handlerThread = handler;
            this.urlThread = url;
            this.mode = mode;
            this.requestBody = requestBody;
        }

        /**
         * Only the activity and handler are kept, so run takes the access-token branch.
         */
        public XauthThread(Activity activity, Handler handler, Request request) {
            this.activityThread = activity;
            this.handlerThread = handler;
        }

        public XauthThread(Activity activity, Handler handler, String url, String mode, boolean isPublicInformation) {
            this.activityThread = activity;
            this.handlerThread = handler;
            this.urlThread = url;
            this.mode = mode;
            this.requestBody = null;
            this.isPublicInformation = isPublicInformation;
        }

        @Override
        public void run() {
            String result = "";
            Message message = null;
            // With neither a URL nor both account fields set, message stays null and nothing is
            // sent.
            if (urlThread != null) {
                result = doMethod(urlThread, mode, requestBody, isPublicInformation);
                message = handlerThread.obtainMessage(Oauth.METHOD, result);

            } else if (xauthUsername != null && xauthPassword != null) {
                result = doAccessToken();
                message = handlerThread.obtainMessage(Oauth.ACC_TOKEN, result);
            }

            // The literal "error" replaces whichever success message was built with an ERROR
            // message.
            if (result.equals("error")) {

                message = handlerThread.obtainMessage(Oauth.ERROR, result);

            }
            // Results are dropped when the activity is absent or finishing, so the handler is not
            // reached after the screen closes.
            if (activityThread != null && !activityThread.isFinishing()) {
                if (message != null) {
                    message.sendToTarget();
                }
            }
        }
    }

    //向本地设置设置token值
    public static void setToken(String key, String secret) {
        // Both values must be non-null, otherwise the current pair is kept, e.g. a token response
        // without oauth_token_secret leaves the old token in place.
        if (key != null && secret != null) {
            tokenKey = key;
            tokenSecret = secret;
        }
    }

    //从返回结果中解析访问令牌
    private static void getToken(String result) {
        Map<String, String> param = new HashMap<String, String>();
        // For example, "oauth_token=ab&oauth_token_secret=cd&x" gives two entries; "x", and any
        // pair whose value contains '=', do not split into exactly two parts and are skipped. A
        // later duplicate key overwrites an earlier one.
        String[] pairs = result.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String[] keyValue = pairs[i].split("=");
            if (keyValue.length == 2) {
                param.put(keyValue[0], keyValue[1]);
            }
        }
        setToken(param.get("oauth_token"), param.get("oauth_token_secret"));
    }

    //使用同步的方式请求TOKEN接口
    private static String doAccessToken() {
        UUID uuid = UUID.randomUUID();
        // Stripping the dashes leaves 32 hex characters, which the native signer combines with the
        // credentials to build the oauth string sent with the request.
        String uuidValue = uuid.toString().replaceAll("-", "");
        String oauth = AppSDNU.doAccessTokenNative(xauthUsername, xauthPassword, uuidValue);
        String result = HttpFetcher.GetRemoteContent(AppSDNU.get(Constants.BASE_URL)+AppSDNU.get(Constants.AUTH_URL), "GET", _fetchTimeout, oauth, null);
        // The token is stored as a side effect, and the raw response is returned to run, which
        // forwards it as ACC_TOKEN.
        getToken(result);
        return result;
    }

    //拉取REST接口
    public static String doMethod(String url, String mode, RequestBody requestBody, boolean isPublicInformation) {
        String result = "";
        String decodedUrl = "";
        UUID uuid = UUID.randomUUID();
        String uuidValue = uuid.toString().replaceAll("-", "");

        try {
            // The signature is computed over the decoded URL while the request still goes to the
            // original url, so a query holding a%20b is signed as "a b".
            decodedUrl = URLDecoder.decode(url, "UTF-8");
            String oauth ="";
            if(isPublicInformation){
                oauth = AppSDNU.doMethodNative(decodedUrl, mode, "", "", uuidValue);
            }else{
                oauth = AppSDNU.doMethodNative(decodedUrl, mode, tokenKey, tokenSecret, uuidValue);
            }
            result = HttpFetcher.GetRemoteContent(url, mode, _fetchTimeout, oauth, requestBody);
        } catch (UnsupportedEncodingException e1) {
            // Only a decoding failure yields "error" here, and run turns that into an ERROR
            // message.
            result = "error";
            e1.printStackTrace();
        }
        return result;
    }

    public static String doMethod(String url, String mode, RequestBody requestBody) {
        return doMethod(url, mode, requestBody, false);
    }

    //保存token
    public static void saveToken(Context mContext) {
        // PREF depends on setNetworkState, so the file used is whichever is selected at call time.
        SharedPreferences settings = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // commit writes synchronously, so the pair is stored before this returns.
        settings.edit().putString(TOKENKEY, tokenKey).putString(TOKENSECRET, tokenSecret).commit();
    }

    public static boolean isAnonymous(Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String tokenKey = settings.getString(TOKENKEY, "");
        String tokenSecret = settings.getString(TOKENSECRET, "");
        // This loads the stored pair into the static token fields, and both default to empty, so a
        // file with nothing saved clears them.
        setToken(tokenKey, tokenSecret);
        if (tokenKey.equals(""))
            return true;
        else
            return false;
    }

    public static String getForgetPassword() {
        UUID uuid = UUID.randomUUID();
        String uuidValue = uuid.toString().replaceAll("-", "");
        return AppSDNU.getRequestPara(uuidValue);
    }

    public static String getMyAppParameters(String userID) throws SdnuException {
        String myAppParameters = "";
        // This requires a non-empty username from setAccount and a non-empty tokenKey; the userID
        // argument itself is not checked.
        if (xauthUsername == null || "".equals(xauthUsername)) {
            throw new SdnuException("userID is null");
        } else {
            if (tokenKey == null || "".equals(tokenKey)) {
                throw new SdnuException("tokenKey is null");
            } else {
                UUID uuid = UUID.randomUUID();
                String uuidValue = uuid.toString().replaceAll("-", "");
                myAppParameters = AppSDNU.getMyappRequestPara(uuidValue, userID, tokenKey);
            }
        }
        return myAppParameters;
    }

    //设置网络状态
    public static void setNetworkState(boolean state) {
        AppSDNU.setNetworkstate(state);
        networkState = state;
        // After a switch, tokens saved under the other mode are not seen, because saveToken and
        // isAnonymous then use the other file.
        PREF = networkState ? "XIAOYUANWANG_PREF" : "WAIWANG_PREF";
    }

}
