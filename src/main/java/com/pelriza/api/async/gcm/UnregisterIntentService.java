/*
 * Removes a push token registration from the server on the IntentService worker thread, given both
 * the user token and the push token as extras, then clears the app's push notification. A null or
 * empty value for either token stops the request with only an error log.
 */
package com.pelriza.api.async.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelriza.api.HttpAPI;
import com.pelriza.gcm.MyGcmListenerService;
import com.pelriza.gcm.PushTokenServiceManager;

public class UnregisterIntentService extends IntentService {

    private static final String TAG = UnregisterIntentService.class.getSimpleName();

    public UnregisterIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userToken = intent.getStringExtra(PushTokenServiceManager.EXTRA_USER_TOKEN);
        String pushToken = intent.getStringExtra(PushTokenServiceManager.EXTRA_PUSH_TOKEN);

        if (TextUtils.isEmpty(pushToken)) {
            Log.e(TAG, "Can't unregisterGCMToken. Push token is empty.");
        } else if (TextUtils.isEmpty(userToken)) {
            Log.e(TAG, "Can't unregisterGCMToken. User token is empty.");
        } else {
            sendUnregistrationToServer(userToken, pushToken);
            // Cancels the shared NOTIFICATION_ID once the server call returns, whatever its reply.
            MyGcmListenerService.cancelNotification(this, MyGcmListenerService.NOTIFICATION_ID);
        }
    }

    private void sendUnregistrationToServer(String userToken, String pushToken) {
        HttpAPI api = HttpAPI.getInstance();
        // The reply is only logged and is not checked.
        String result = api.unregisterGCMToken(userToken, pushToken);
        Log.d(TAG, "unregistration response:\n" + result);
    }
}
