// Stand-in for the camera vendor's HTTP client (com.libhttp), which can't be had here.
// Keeps the context whose main thread the cloud's answers (P2PSpecial.HttpSend) come on.
package com.libhttp.http;

import android.content.Context;

public class HttpMethods {
    private static final HttpMethods INSTANCE = new HttpMethods();
    private Context context;

    public static HttpMethods getInstance() {
        return INSTANCE;
    }

    public void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
