package com.pelriza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches the app through the manifest's launcher intent, runs the services that it starts
 * against the API server stand-in, and prints what the app shows and what the server received and answered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.boot();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherActivity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherActivity, launcher).setup().get();

        System.out.println("Started: " + launcherActivity.getName());
        System.out.println("Page loaded: " + shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        System.out.println("No-connection holder shows: "
                + (activity.findViewById(R.id.noInternetHolder).getVisibility() == View.VISIBLE));
        Host.runStartedServices();
        for (String exchange : Host.API.exchanges()) {
            System.out.println("API server received and answered: " + exchange);
        }
    }
}
