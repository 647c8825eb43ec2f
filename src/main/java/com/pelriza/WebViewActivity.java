/*
 * Hosts the practice web app in one WebView and routes intents carrying login extras to a chat
 * login page inside it. onCreate wires the views, configures the WebView and its JavaScript
 * bridge, and loads either a URL built from intent extras or the practice start page. It then
 * requests a usage-statistics report. The push-token manager created in onCreate is shared with
 * the bridge; its token receiver is registered in onResume and unregistered in onPause. The
 * redirectTo field holds a URL when a redirect arrives before the WebView exists.
 */
package com.pelriza;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelriza.api.UtilServiceManager;
import com.pelriza.gcm.PushTokenServiceManager;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Query prefix placed before the numeric practice id, so practice 2 becomes "?practice=2".
     */
    public static final String PRACTICE_ID_GET = "?practice=";

    public static final String URL = BuildConfig.APP_URL;
    public static final long PRACTICE_ID = BuildConfig.PRACTICE_ID;

    /**
     * Pending URL. bundleRedirect stores it here only while webView is null, and onCreate loads
     * and clears it when no intent redirect was taken.
     */
    private String redirectTo;
    private WebView webView;
    private View noInternetHolder;
    private View reloadButton;
    private PushTokenServiceManager pushTokenServiceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.mainWebView);
        noInternetHolder = findViewById(R.id.noInternetHolder);
        reloadButton = findViewById(R.id.reloadButton);
        // Created before setupWebView, because the JavaScript bridge built there receives this
        // same instance.
        pushTokenServiceManager = new PushTokenServiceManager();

        setupWebView();

        // Intent extras take priority. When they hold email, PIN and practice, bundleRedirect has
        // already loaded the chat login URL and the default load below is skipped.
        boolean routed = bundleRedirect(getIntent().getExtras());

        if (!routed) {
            if (TextUtils.isEmpty(redirectTo)) {
                // Default start page. With PRACTICE_ID 2 the URL ends in "?practice=2", and unlike
                // bundleRedirect no slash is inserted before the query.
                webView.loadUrl(URL + PRACTICE_ID_GET + PRACTICE_ID);
            } else {
                webView.loadUrl(redirectTo);
                // Cleared so the same pending redirect is not loaded a second time.
                redirectTo = null;
            }
        }

        // Requested on every onCreate, whichever URL was loaded.
        new UtilServiceManager().startReportStatCreation(this, PRACTICE_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterTokenReceiver in onPause, so the receiver is attached only while
        // the activity is resumed.
        pushTokenServiceManager.registerTokenReceiver(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration made after super.onResume.
        pushTokenServiceManager.unregisterTokenReceiver(this);
        super.onPause();
    }

    /**
     * Sets up the WebView settings, back-key handling, the connectivity-aware client and the
     * JavaScript bridge, and makes the reload button reload the current page.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // enable zoom tools
        webSettings.setSupportZoom(true);
        // enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network instead of reusing cached responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        // This later call overrides the earlier setSupportZoom(true), so zoom ends up disabled.
        webSettings.setSupportZoom(false);

        // Below KitKat, a database path is set inside the app's own data directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath("/data/data/"
                    + webView.getContext().getPackageName() + "/databases/");
        }

        webView.setWebViewClient(createWebViewClient());
        webView.setOnKeyListener(createKeyListener());
        // Page script reaches the bridge as the global AndroidBridge, and the bridge shares this
        // activity's push-token manager.
        webView.addJavascriptInterface(new WebAppInterface(this, pushTokenServiceManager), "AndroidBridge");

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    @NonNull
    private View.OnKeyListener createKeyListener() {
        // Consumes Back only on key-down and only when the WebView has history, going back one
        // page. Otherwise it returns false so the activity handles Back normally, for example by
        // closing on the first page.
        return new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bundleRedirect(intent.getExtras());
    }

    /**
     * Builds and loads a chat login URL when the extras hold email, PIN and practice, and returns
     * true. With null extras or any missing key it does nothing and returns false. For example,
     * practice 2, email E and PIN P give base + "/?practice=2#/chat/login/E/P", and the slash is
     * added only when the base lacks one.
     */
    private boolean bundleRedirect(Bundle extras) {
        boolean success = false;

        if (extras != null    && extras.containsKey(PushTokenServiceManager.EXTRA_EMAIL)
                && extras.containsKey(PushTokenServiceManager.EXTRA_PIN)
                && extras.containsKey(PushTokenServiceManager.EXTRA_PRACTICE)) {
            StringBuilder urlBuilder = new StringBuilder(URL);
            if (!URL.endsWith("/")) {
                urlBuilder.append('/');
            }
            // The practice id comes from the extras, not from PRACTICE_ID, so the intent decides
            // which practice the login targets.
            urlBuilder.append(PRACTICE_ID_GET).append(extras.getLong(PushTokenServiceManager.EXTRA_PRACTICE))
                    .append("#/chat/login/")
                    .append(extras.getString(PushTokenServiceManager.EXTRA_EMAIL)).append("/")
                    .append(extras.getString(PushTokenServiceManager.EXTRA_PIN));

            // If the WebView does not exist yet, the URL is kept in redirectTo for onCreate to
            // load.
            if (webView != null) {
                webView.loadUrl(urlBuilder.toString());
            } else {
                redirectTo = urlBuilder.toString();
            }

            success = true;
        }
        return success;
    }

    /**
     * Each resource load rechecks connectivity. Offline, the no-internet overlay is shown and the
     * default handling is skipped. Online, the overlay is hidden, and the overlay's reload button
     * retries the page.
     */
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                if(!DetectConnection.checkInternetConnection(WebViewActivity.this)) {
                    noInternetHolder.setVisibility(View.VISIBLE);
                } else {
                    super.onLoadResource(view, url);
                    noInternetHolder.setVisibility(View.GONE);
                }
            }
        };
    }


}
