/*
 * Handles background utility requests delivered as intents; at present the only action reports a
 * statistic for a practice and device to the server through HttpAPI. onHandleIntent picks the
 * action from the extras, and createReportStat checks that both parameters are present before
 * making the server call and logging its reply.
 */
package com.pelriza.api.async;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelriza.api.HttpAPI;

public class UtilIntentService extends IntentService {
    public static final String EXTRA_CREATE_REPORT_STAT = "EXTRA_CREATE_REPORT_STAT";
    public static final String EXTRA_PARAM_PRACTICE_ID = "EXTRA_PARAM_PRACTICE_ID";
    public static final String EXTRA_PARAM_DEVICE_ID = "EXTRA_PARAM_DEVICE_ID";
    private static final String TAG = UtilIntentService.class.getSimpleName();

    public UtilIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on a single worker thread, one intent at a time, so the server
        // call below does not block the main thread.
        Bundle params = intent.getExtras();
        if (params != null) {
            // Only the key's presence selects the action; its value is never read.
            if (params.containsKey(EXTRA_CREATE_REPORT_STAT)) {
                createReportStat(params);
            } else {
                Log.e(TAG, "Call util service without correct params");
            }
        } else {
            Log.e(TAG, "Call util service without params");
        }
    }

    private void createReportStat(Bundle params) {
        if (!params.containsKey(EXTRA_PARAM_PRACTICE_ID)) {
            Log.e(TAG, "please set " + EXTRA_PARAM_PRACTICE_ID);
            return;
        }

        if (!params.containsKey(EXTRA_PARAM_DEVICE_ID)) {
            Log.e(TAG, "please set " + EXTRA_PARAM_DEVICE_ID);
            return;
        }
        // Both keys were checked above, so these reads come from extras the caller actually set.
        long practiceId = params.getLong(EXTRA_PARAM_PRACTICE_ID);
        String deviceId = params.getString(EXTRA_PARAM_DEVICE_ID);
        String result = HttpAPI.getInstance().reportStat(practiceId, deviceId);
        Log.d(TAG, EXTRA_CREATE_REPORT_STAT + "\nresult: " + result);
    }
}
