/*
 * Obtains a push token and registers it with the server under a user token, on the IntentService
 * worker thread. If the caller passed no push token, one is requested from InstanceID for the
 * app's sender id. The token is then broadcast locally on BROADCAST_TOKEN_RECEIVER so
 * PushTokenServiceManager can keep it, and finally sent to the server through HttpAPI.
 */
package com.pelriza.api.async.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pelriza.R;
import com.pelriza.api.HttpAPI;
import com.pelriza.gcm.PushTokenServiceManager;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userToken = intent.getStringExtra(PushTokenServiceManager.EXTRA_USER_TOKEN);
        String pushToken = intent.getStringExtra(PushTokenServiceManager.EXTRA_PUSH_TOKEN);

        // Without a user token the method returns before any token is fetched, so nothing is
        // broadcast or sent.
        if (TextUtils.isEmpty(userToken)) {
            Log.e(TAG, "User token is empty");
            return;
        }

        try {
            if (TextUtils.isEmpty(pushToken)) {
                pushToken = generatePushToken();
            }

            Log.d(TAG, "GCM Registration Token: " + pushToken);

            // Broadcasting before the server call means the manager still learns the token if
            // registration then throws, since an exception skips only the remaining step.
            notifyTokenCreated(pushToken);

            sendRegistrationToServer(userToken, pushToken);
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
        }
    }

    private String generatePushToken() throws IOException {
        InstanceID instanceID = InstanceID.getInstance(this);
        return instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    private void notifyTokenCreated(String pushToken) {
        Intent registrationComplete = new Intent(PushTokenServiceManager.BROADCAST_TOKEN_RECEIVER);
        registrationComplete.putExtra(PushTokenServiceManager.EXTRA_PUSH_TOKEN, pushToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String userToken, String pushToken) {
        HttpAPI api = HttpAPI.getInstance();
        String result = api.registerGCMToken(userToken, pushToken);
        Log.d(TAG, "registration response:\n" + result);
    }
}
