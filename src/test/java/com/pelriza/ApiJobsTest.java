/*
 * Drives the app under Robolectric and checks, through Host.API, which JSON-RPC calls reach the
 * API server: the start statistic, push token subscribe and unsubscribe from the JavaScript
 * bridge, and the cases where nothing may be sent. Started services only run when a test calls
 * Host.runStartedServices, so each test does that before reading what the server kept. The helpers
 * install Play Services as a package, fetch the interface the activity bound on its WebView, and
 * search Robolectric's captured log by tag.
 */
package com.pelriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pelriza.api.async.UtilIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

/** Jobs 2, 6 and 7: what the app sends to the API server, checked against what the server stand-in keeps. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bootDevice() {
        // Each test gets a new ANDROID_ID and a server with empty records, so the lists and maps
        // read below hold only this test's calls.
        Host.boot();
    }

    @Test
    public void eachStartReportsTheStatistic() throws Exception {
        Robolectric.buildActivity(WebViewActivity.class).setup();
        Host.runStartedServices();

        // The test expects launching the activity to start the report service, so after running it
        // the first stored statistic is this launch's data. Practice 2 matches the start page's
        // ?practice=2.
        JSONObject stat = new JSONObject(Host.API.stats().get(0));
        assertEquals(2, stat.getLong("practice_id"));
        // The key must equal the ANDROID_ID that Host.boot just wrote for this device.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                stat.getString("key"));
        assertEquals("android", stat.getString("device"));
        // The server answers createReportStat with the running count of statistics, so the first
        // report after boot is answered with stats 1, and the service is expected to log that
        // answer.
        assertTrue(logged("UtilIntentService", "\"result\":{\"stats\":1}"));
    }

    @Test
    public void bridgeRegistersEachUserWithTheOnePushToken() throws Exception {
        // Two users register in turn on one device. InstanceID keeps one push token per sender and
        // scope, so both subscriptions must carry the same token.
        WebAppInterface bridge = startWithPlayServices();
        bridge.registratePushToken("user-a");
        Host.runStartedServices();
        bridge.registratePushToken("user-b");
        Host.runStartedServices();

        Map<String, Map<String, String>> subscriptions = Host.API.subscriptions();
        assertEquals(2, subscriptions.size());
        // Each user's map is push token to device, so its single value is the device name that was
        // sent.
        assertEquals("android", subscriptions.get("user-a").values().iterator().next());
        assertEquals(subscriptions.get("user-a"), subscriptions.get("user-b"));
    }

    @Test
    public void bridgeUnregistersTheUserAndCancelsTheNotification() throws Exception {
        WebAppInterface bridge = startWithPlayServices();
        bridge.registratePushToken("user-a");
        bridge.registratePushToken("user-b");
        // Both registrations are queued before running, and Host runs them in the order they were
        // started.
        Host.runStartedServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 100 so the test can check that the unregister path cancels it.
        notifications.notify(100, new Notification());

        bridge.unregisterPushToken("user-a");
        Host.runStartedServices();

        // The server drops a user's entry once its last push token is removed, which leaves user-b
        // as the only key.
        assertEquals(Collections.singleton("user-b"), Host.API.subscriptions().keySet());
        assertNull(shadowOf(notifications).getNotification(100));
    }

    @Test
    public void registrationWithoutUserTokenOrPlayServicesSendsNothing() throws Exception {
        // Without installPlayServices the availability check gives SERVICE_MISSING, so
        // registration must start no service and only log.
        WebAppInterface bridge = bridge(Robolectric.buildActivity(WebViewActivity.class).setup().get());
        // Drops the services started by the launch, so the next check sees only what
        // registratePushToken starts.
        shadowOf(app).clearStartedServices();
        bridge.registratePushToken("user-a");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(logged("PushTokenServiceManager", "Google play service connection failed"));

        installPlayServices();
        // With Play Services present, an empty user token still starts the registration service.
        // That service is expected to log and stop before calling the server.
        bridge.registratePushToken("");
        Host.runStartedServices();
        assertTrue(logged("RegistrationIntentService", "User token is empty"));
        // Nothing was exchanged, because the launch's report service was cleared above and never
        // ran.
        assertTrue(Host.API.exchanges().isEmpty());
    }

    @Test
    public void unregistrationWithoutTokensSendsNothing() throws Exception {
        WebAppInterface bridge = startWithPlayServices();
        // No push token has been stored yet, so unregistering must start no service.
        bridge.unregisterPushToken("user-a");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(logged("PushTokenServiceManager", "shared preferences didn't contain push token"));

        bridge.registratePushToken("user-a");
        Host.runStartedServices();
        // An empty user token runs the unregister service, but it stops before the server. The one
        // exchange counted is user-a's registration.
        bridge.unregisterPushToken("");
        Host.runStartedServices();
        assertTrue(logged("UnregisterIntentService", "User token is empty"));
        assertEquals(1, Host.API.exchanges().size());
    }

    @Test
    public void utilServiceWithoutItsParamsSendsNothing() throws Exception {
        // report carries only the create flag. The four intents cover no extras, extras without
        // the flag, and the flag with each of the two required params missing in turn, and each
        // case is expected to log its own message.
        Intent report = new Intent(app, UtilIntentService.class).putExtra(UtilIntentService.EXTRA_CREATE_REPORT_STAT, true);
        app.startService(new Intent(app, UtilIntentService.class));
        app.startService(new Intent(app, UtilIntentService.class).putExtra("other", true));
        app.startService(new Intent(report).putExtra(UtilIntentService.EXTRA_PARAM_DEVICE_ID, "device"));
        app.startService(new Intent(report).putExtra(UtilIntentService.EXTRA_PARAM_PRACTICE_ID, 2L));
        Host.runStartedServices();

        assertTrue(logged("UtilIntentService", "Call util service without params"));
        assertTrue(logged("UtilIntentService", "Call util service without correct params"));
        assertTrue(logged("UtilIntentService", "please set EXTRA_PARAM_PRACTICE_ID"));
        assertTrue(logged("UtilIntentService", "please set EXTRA_PARAM_DEVICE_ID"));
        assertTrue(Host.API.exchanges().isEmpty());
    }

    /**
     * Runs the launch's services, which send the start statistic, and then clears the server, so
     * tests count only the bridge's calls.
     */
    private WebAppInterface startWithPlayServices() throws Exception {
        installPlayServices();
        WebAppInterface bridge = bridge(Robolectric.buildActivity(WebViewActivity.class).setup().get());
        Host.runStartedServices();
        Host.API.clear();
        return bridge;
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private static WebAppInterface bridge(WebViewActivity activity) {
        WebView webView = activity.findViewById(R.id.mainWebView);
        // The interface must be bound under the name AndroidBridge, and the cast fails if another
        // type is bound there.
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        assertNotNull(bridge);
        return bridge;
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring over every entry logged under tag, not only the latest one.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
