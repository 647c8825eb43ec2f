/*
 * Exposes two methods to JavaScript in the web view; each passes the page's user token and the
 * stored context to the shared push-token manager to start or stop push registration.
 */
package com.pelriza;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.pelriza.gcm.PushTokenServiceManager;

import java.io.IOException;

public class WebAppInterface {
    private Context mContext;
    private PushTokenServiceManager pushTokenServiceManager;

    WebAppInterface(Context c, PushTokenServiceManager pushTokenServiceManager) {
        mContext = c;
        this.pushTokenServiceManager = pushTokenServiceManager;
    }

    @JavascriptInterface
    public void registratePushToken(String userToken) throws IOException {
        pushTokenServiceManager.startRegistrationProcess(mContext, userToken);
    }

    @JavascriptInterface
    public void unregisterPushToken(String userToken) {
        pushTokenServiceManager.startUnregisterProcess(mContext, userToken);
    }

}
