/*
 * Starts UtilIntentService to create a usage-statistics report for a practice. The intent carries
 * the practice id, the device's ANDROID_ID and a boolean flag that names the requested operation.
 */
package com.pelriza.api;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.pelriza.api.async.UtilIntentService;

public class UtilServiceManager {
    public void startReportStatCreation(Context context, long practiceId) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Intent i = createUtilIntent(context, UtilIntentService.EXTRA_CREATE_REPORT_STAT);
        i.putExtra(UtilIntentService.EXTRA_PARAM_PRACTICE_ID, practiceId);
        i.putExtra(UtilIntentService.EXTRA_PARAM_DEVICE_ID, deviceId);
        context.startService(i);
    }

    /**
     * The operation is selected by adding its key as a boolean extra set to true.
     */
    private Intent createUtilIntent(Context context, String utilMethod) {
        Intent i = new Intent(context, UtilIntentService.class);
        i.putExtra(utilMethod, true);
        return i;
    }
}
