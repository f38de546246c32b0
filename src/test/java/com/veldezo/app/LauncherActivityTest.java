package com.veldezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    static ActivityController<LauncherActivity> launch(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(LauncherActivity.class, intent).create().start().resume();
    }

    static WebView webView(LauncherActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static LauncherActivity.LocationJsBridge bridge(LauncherActivity activity) {
        return (LauncherActivity.LocationJsBridge) shadowOf(webView(activity)).getJavascriptInterface("VeldezoAndroid");
    }

    private static void assertCustomTab(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startLoadsThePortalWithTheBridgeAndPushesTheLevel() {
        WebView web = webView(launch(null).get());
        ShadowWebView page = shadowOf(web);

        assertEquals("https://portal.example/?apk_cache=20", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" VELDEZO-APP/1"));
        assertNotNull(page.getJavascriptInterface("VeldezoAndroid"));
        assertEquals("window.VELDEZO_LOCATION_ON_STATUS && window.VELDEZO_LOCATION_ON_STATUS('none');",
                page.getLastEvaluatedJavascript());
    }

    @Test
    public void signInReturnLinkLoadsTheConsumePageAtLaunchAndAsNewIntent() {
        ActivityController<LauncherActivity> controller = launch("veldezo://oauth-return?t=abc");
        ShadowWebView page = shadowOf(webView(controller.get()));
        assertEquals("https://portal.example/pages/oauth_bridge_consume.php?t=abc", page.getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("veldezo://oauth-callback?t=xyz")));
        assertEquals("https://portal.example/pages/oauth_bridge_consume.php?t=xyz", page.getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("veldezo://oauth-return")));
        assertEquals("https://portal.example/pages/oauth_bridge_consume.php?t=xyz", page.getLastLoadedUrl());

        WebView noToken = webView(launch("veldezo://oauth-return?t=").get());
        assertEquals("https://portal.example/?apk_cache=20", shadowOf(noToken).getLastLoadedUrl());
    }

    @Test
    public void navigationOpensSignInInACustomTabAndKeepsPortalLinks() {
        LauncherActivity activity = launch(null).get();
        WebView web = webView(activity);
        ShadowWebView page = shadowOf(web);

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web,
                mainFrame("https://accounts.google.com/o/oauth2/auth?x=1")));
        assertCustomTab(shadowOf(activity).getNextStartedActivity(), "https://accounts.google.com/o/oauth2/auth?x=1");

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, mainFrame("mailto:help@portal.example")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@portal.example", mail.getDataString());

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, mainFrame("https://portal.example/pages/map.php")));
        assertEquals("https://portal.example/pages/map.php", page.getLastLoadedUrl());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, mainFrame("https://other.example/?r=https://portal.example/")));
        assertEquals("https://other.example/?r=https://portal.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://portal.example/pages/map.php", page.getLastLoadedUrl());

        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "/pages/google_oauth_start.php"));
        assertFalse(web.getWebChromeClient().onCreateWindow(web, false, true, null));
        assertCustomTab(shadowOf(activity).getNextStartedActivity(),
                "https://portal.example/pages/google_oauth_start.php?bridge=1");

        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatingTheActivityRestoresThePage() {
        ActivityController<LauncherActivity> controller = launch(null);
        shadowOf(webView(controller.get())).pushEntryToHistory("https://portal.example/pages/map.php");

        controller.recreate();
        assertEquals("https://portal.example/pages/map.php", webView(controller.get()).getUrl());
    }

    @Test
    public void bridgeStartsGoogleLoginAndOpensExternalUrls() {
        LauncherActivity activity = launch(null).get();
        LauncherActivity.LocationJsBridge bridge = bridge(activity);

        bridge.startGoogleLogin("");
        assertCustomTab(shadowOf(activity).getNextStartedActivity(),
                "https://portal.example/pages/google_oauth_start.php?bridge=1");

        bridge.openExternalUrl("https://maps.example/place");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://maps.example/place", external.getDataString());
    }
}
