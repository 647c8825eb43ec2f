package com.pelriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void startPageLoadsThePracticeWithTheBridge() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);

        assertEquals(BuildConfig.APP_URL + "?practice=2", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.supportZoom());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"));
    }
}
