package com.pelriza;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Random;

import apiserver.ApiServer;

/**
 * The host's part, as Android and the outside world would play it: the API server stand-in that the app is
 * pointed at, and running the services that the app starts.
 */
class Host {
    static final ApiServer API = startApi();

    private static ApiServer startApi() {
        try {
            ApiServer server = new ApiServer();
            System.setProperty("pelriza.api.url", server.url());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh device, as the host boots it: its own ANDROID_ID, and an API server that has received nothing. */
    static void boot() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        API.clear();
    }

    /** Runs each service that the app has started, in order, and delivers what they broadcast. */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
