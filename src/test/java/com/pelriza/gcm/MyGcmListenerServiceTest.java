/*
 * Delivers GCM-style intents to MyGcmListenerService and checks the notification it posts. It then
 * sends that notification's content intent into a running WebViewActivity and checks that it
 * reaches the chat login URL. A push for practice 2 must notify, while one for practice 3 or with
 * no practice_id must post nothing under NOTIFICATION_ID.
 */
package com.pelriza.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.pelriza.BuildConfig;
import com.pelriza.R;
import com.pelriza.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 8, and job 3 from the tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void messageForThePracticePostsANotificationThatOpensTheChatLogin() throws Exception {
        // Starts the activity first, so the tapped intent can be handed to it with newIntent as a
        // single-top launch would be.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        deliver(message("2"));

        Notification notification = shadowOf(notifications).getNotification(MyGcmListenerService.NOTIFICATION_ID);
        assertEquals("You have new message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at 10", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_n_logo_white, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        // Sending the PendingIntent only records an activity start in the shadow application,
        // which the test then reads back.
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), tapped.getComponent().getClassName());
        // Masking isolates FLAG_ACTIVITY_SINGLE_TOP, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tapped.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        controller.newIntent(tapped);
        WebView webView = controller.get().findViewById(R.id.mainWebView);
        // The email and PIN in the URL come from the message's email and pin extras, and the
        // practice comes from practice_id.
        assertEquals(BuildConfig.APP_URL + "?practice=2#/chat/login/ann@clinic.example/4321",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void messageForAnotherOrNoPracticePostsNothing() {
        deliver(message("3"));
        Intent noPractice = message("2");
        // Removes practice_id entirely, as opposed to giving it another value.
        noPractice.removeExtra("practice_id");
        deliver(noPractice);

        assertNull(shadowOf(notifications).getNotification(MyGcmListenerService.NOTIFICATION_ID));
    }

    /** As GCM delivers a push: the sender as "from", the message's data as the other extras. */
    private Intent message(String practiceId) {
        // All data extras are strings, practice_id included, and setPackage aims the intent at
        // this app.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "846253910274").putExtra("practice_id", practiceId)
                .putExtra("email", "ann@clinic.example").putExtra("pin", "4321").putExtra("message", "See you at 10");
    }

    private static void deliver(Intent intent) {
        // create followed by startCommand runs onStartCommand. In the GcmListenerService used
        // here, that strips "from" and calls onMessageReceived before returning.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }
}
