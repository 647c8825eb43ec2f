/*
 * Checks the activity's WebView through Robolectric's shadow: the start URL and settings, how
 * login extras from the launch intent or a later new intent turn into a chat login URL, the back
 * key handled by the view's key listener, and the no-connection overlay driven by the client's
 * onLoadResource. Each test builds its own activity, and login builds an intent with the three
 * extras the activity reads.
 */
package com.pelriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The start URL followed by a #/chat/login/ fragment holding the email, then the PIN. It is
     * what login(2L) must produce.
     */
    private static final String LOGIN_URL = BuildConfig.APP_URL + "?practice=2#/chat/login/ann@clinic.example/4321";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startPageLoadsThePracticeWithTheBridge() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);

        // With no extras the page is APP_URL with practice 2, so 2 is the practice used when the
        // intent names none.
        assertEquals(BuildConfig.APP_URL + "?practice=2", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.supportZoom());
        // Pages must be loaded without the HTTP cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"));
    }

    @Test
    public void launchWithLoginExtrasOpensTheChatLogin() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, login(2L)).setup().get();

        assertEquals(LOGIN_URL, shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void newIntentRedirectsOnlyWithAllLoginExtras() {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.mainWebView);

        // Each pass removes one of the three extras. The loaded URL must stay the start page, so a
        // partial set never redirects.
        for (String missing : new String[] {"EXTRA_EMAIL", "EXTRA_PIN", "EXTRA_PRACTICE"}) {
            Intent partial = login(2L);
            partial.removeExtra(missing);
            controller.newIntent(partial);
            assertEquals(BuildConfig.APP_URL + "?practice=2", shadowOf(webView).getLastLoadedUrl());
        }
        // A new intent with no extras also leaves the page as it was.
        controller.newIntent(new Intent(app, WebViewActivity.class));
        assertEquals(BuildConfig.APP_URL + "?practice=2", shadowOf(webView).getLastLoadedUrl());

        // With all three extras present, the new intent's practice 7 replaces the 2 in the query,
        // so the practice is read from each intent rather than kept from the first launch.
        controller.newIntent(login(7L));
        assertEquals(BuildConfig.APP_URL + "?practice=7#/chat/login/ann@clinic.example/4321",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInThePageUntilNoHistoryIsLeft() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        // The shadow WebView records no history and hands no key to the view's key listener, as the engine does.
        shadowOf(webView).pushEntryToHistory(BuildConfig.APP_URL + "?practice=2");
        shadowOf(webView).pushEntryToHistory(LOGIN_URL);
        // Reaches the listener the activity set through View's private mListenerInfo and
        // mOnKeyListener fields.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With two history entries the listener goes back and consumes the key (true), and the
        // current item becomes the start page.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(BuildConfig.APP_URL + "?practice=2", webView.copyBackForwardList().getCurrentItem().getUrl());
        // With one entry left, the listener returns false and leaves the key unconsumed. goBack
        // must have run once across both presses.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void offlineLoadShowsTheOverlayAndReloadReloads() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        View holder = activity.findViewById(R.id.noInternetHolder);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(View.GONE, holder.getVisibility());

        // With no active network info, a resource load must show the overlay.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, LOGIN_URL);
        assertEquals(View.VISIBLE, holder.getVisibility());

        // The reload button must reload the WebView. The overlay is checked again only after
        // connectivity returns.
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A connected Wi-Fi network makes isConnected true, so the next resource load must hide
        // the overlay.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(webView).getWebViewClient().onLoadResource(webView, LOGIN_URL);
        assertEquals(View.GONE, holder.getVisibility());
    }

    /**
     * The practice goes in as a long, while the email and PIN go in as strings.
     */
    private Intent login(long practice) {
        return new Intent(app, WebViewActivity.class).putExtra("EXTRA_EMAIL", "ann@clinic.example")
                .putExtra("EXTRA_PIN", "4321").putExtra("EXTRA_PRACTICE", practice);
    }
}
