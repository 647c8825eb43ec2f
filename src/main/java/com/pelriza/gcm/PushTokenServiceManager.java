/*
 * Coordinates push token registration and unregistration for one caller, holding the latest push
 * token in memory. registerTokenReceiver must be called before startRegistrationProcess so that
 * the token broadcast back by RegistrationIntentService is stored in pushToken.
 * startRegistrationProcess forwards the stored token, or null if none has arrived, in which case
 * the service fetches a new one. startUnregisterProcess proceeds only once a token has been
 * received, and both start methods only log when Google Play Services is unavailable.
 */
package com.pelriza.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelriza.api.async.gcm.RegistrationIntentService;
import com.pelriza.api.async.gcm.UnregisterIntentService;

public class PushTokenServiceManager {
    /** User email received from push notification message */
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    /** Pin received from push notification message */
    public static final String EXTRA_PIN = "EXTRA_PIN";
    /** Practice id received from push notification message */
    public static final String EXTRA_PRACTICE = "EXTRA_PRACTICE";
    /** Token received from google cloud */
    public static final String EXTRA_PUSH_TOKEN = "EXTRA_PUSH_TOKEN";
    /** User token */
    public static final String EXTRA_USER_TOKEN = "EXTRA_USER_TOKEN";

    /**
     * Local broadcast action shared with RegistrationIntentService, which sends the new push token
     * under EXTRA_PUSH_TOKEN.
     */
    public static final String BROADCAST_TOKEN_RECEIVER = "BROADCAST_TOKEN_RECEIVER";

    public static final String TAG = PushTokenServiceManager.class.getSimpleName();
    /**
     * Held only in memory and set solely by tokenBroadcastReceiver, so it starts as null and is
     * lost with this instance.
     */
    private String pushToken;

    private String userToken;
    private BroadcastReceiver tokenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread when the local broadcast is delivered, replacing any earlier
            // token.
            pushToken = intent.getStringExtra(PushTokenServiceManager.EXTRA_PUSH_TOKEN);
        }
    };

    public void registerTokenReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(tokenBroadcastReceiver,
                new IntentFilter(BROADCAST_TOKEN_RECEIVER));
    }

    /**
     * Pairs with registerTokenReceiver; after this call, tokens from later registrations are no
     * longer stored here.
     */
    public void unregisterTokenReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenBroadcastReceiver);
    }

    public void startRegistrationProcess(Context context, String userToken) {
        if (checkPlayServices(context)) {
            this.userToken = userToken;
            Intent intent = new Intent(context, RegistrationIntentService.class);
            intent.putExtra(PushTokenServiceManager.EXTRA_USER_TOKEN, userToken);
            intent.putExtra(PushTokenServiceManager.EXTRA_PUSH_TOKEN, pushToken);
            context.startService(intent);
        } else {
            Log.e(TAG, "Google play service connection failed");
        }
    }

    public void startUnregisterProcess(Context context, String userToken) {
        if (checkPlayServices(context)) {
            // A null or empty token here means no registration broadcast has reached this instance
            // yet.
            if (!TextUtils.isEmpty(pushToken)) {
                this.userToken = userToken;
                Intent intent = new Intent(context, UnregisterIntentService.class);
                intent.putExtra(PushTokenServiceManager.EXTRA_USER_TOKEN, userToken);
                intent.putExtra(PushTokenServiceManager.EXTRA_PUSH_TOKEN, pushToken);
                context.startService(intent);
            } else {
                Log.e(TAG, "shared preferences didn't contain push token");
            }
        } else {
            Log.e(TAG, "Google play service connection failed");
        }
    }

    /**
     * Checks that Google Play Services is available on the device.
     */
    private boolean checkPlayServices(Context context) {
        // Any result other than SUCCESS, including states the user could resolve by updating,
        // counts as unavailable.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }
}
