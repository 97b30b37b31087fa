// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: the camera vendor's cloud login.
// The one account it accepts is a setting (system properties p2p.account and p2p.password); no network is used.
package com.p2p.core;

import android.os.Handler;

import com.libhttp.entity.LoginResult;
import com.libhttp.http.HttpMethods;
import com.libhttp.subscribers.SubscriberListener;

public class P2PSpecial {
    public static final String ACCOUNT_PROPERTY = "p2p.account";
    public static final String PASSWORD_PROPERTY = "p2p.password";
    /** The defaults are the account the app logs in with, so its camera features work here. */
    static final String DEFAULT_ACCOUNT = "86-00000000000";
    static final String DEFAULT_PASSWORD = "YOUR_PASSWORD";

    /** Error codes of a refused login. */
    static final String NO_SUCH_ACCOUNT = "10902003";
    static final String WRONG_PASSWORD = "10902011";

    public static class HttpSend {
        private static final HttpSend INSTANCE = new HttpSend();

        public static HttpSend getInstance() {
            return INSTANCE;
        }

        /**
         * Logs the user into the camera cloud: the accepted account gets error code "0", its user id
         * and two verify codes for P2PHandler.p2pConnect. The answer comes on the main thread of the
         * context given to HttpMethods.initContext.
         */
        public void login(String user, String password, final SubscriberListener<LoginResult> listener) {
            listener.onStart();
            String account = System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT);
            final LoginResult result;
            if (!account.equals(user)) {
                result = new LoginResult(NO_SUCH_ACCOUNT, null, null, null);
            } else if (!System.getProperty(PASSWORD_PROPERTY, DEFAULT_PASSWORD).equals(password)) {
                result = new LoginResult(WRONG_PASSWORD, null, null, null);
            } else {
                String userId = String.valueOf(1000000 + (account.hashCode() & 0x7fffffff) % 9000000);
                int[] codes = P2PHandler.getInstance().issueCodes(userId);
                result = new LoginResult("0", userId, String.valueOf(codes[0]), String.valueOf(codes[1]));
            }
            new Handler(HttpMethods.getInstance().getContext().getMainLooper()).post(() -> listener.onNext(result));
        }
    }
}
