/*
 * Hosts the web portal in a full-screen WebView and connects it to native location and Google
 * sign-in. onCreate builds the WebView, then either consumes an OAuth return link or loads the
 * start page. Page scripts call LocationJsBridge, which moves work to the UI thread and goes
 * through ensureLocation. When the permission level is too low, the requested action waits in
 * pendingAction with pendingFeature and is replayed from onResume or onRequestPermissionsResult.
 * Results reach the page as JavaScript callbacks on window. Sign-in opens in a Custom Tab, and the
 * return link's token is passed to a bridge URL that loads inside the WebView.
 */
package com.veldezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import location.LayoutIds;
import location.LocationPermissions;
import location.StringIds;
import location.ViewIds;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.splashscreen.SplashScreen;

public class LauncherActivity extends Activity {
    /**
     * START_URL is the base of the first page load and the value normalizeUrl returns for null
     * input.
     */
    private static final String START_URL = "https://portal.example/";
    /**
     * startGoogleLogin uses this with bridge=1 when the page passes no URL.
     */
    private static final String OAUTH_START_URL = "https://portal.example/pages/google_oauth_start.php";
    /**
     * handleDeepLink loads this URL with the deep link's t token appended.
     */
    private static final String OAUTH_BRIDGE_CONSUME_URL =
            "https://portal.example/pages/oauth_bridge_consume.php";

    /**
     * These codes route onRequestPermissionsResult, which ignores any other request code.
     */
    private static final int REQ_FINE = 9001;
    private static final int REQ_BACKGROUND = 9002;

    /**
     * Created in setupWebView during onCreate; pushLocationStatus checks it for null, but the
     * other JavaScript senders assume it exists.
     */
    private WebView webView;
    /**
     * Holds at most one location dialog: showLocationDialog returns early while it is showing, and
     * the dismiss listener clears it.
     */
    private AlertDialog dialog;
    /**
     * An action parked until the level named by pendingFeature is met; runPendingAction clears it
     * before running, so it runs at most once, and denyGeolocation drops it.
     */
    private Runnable pendingAction;
    private String pendingFeature = "foreground";

    /**
     * A WebView geolocation prompt still waiting for an answer, kept with its origin;
     * resolveGeoPrompt, denyGeolocation and clearGeoCallback always reset both fields together.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    private LocationManager locationManager;
    /**
     * Allows one fix request at a time: requestFreshLocation sets it, and the first of listener
     * update, timeout or early exit clears it; later arrivals see false and report nothing.
     */
    private boolean locating = false;
    /**
     * Main-looper handler used only for the 12 second fix timeout.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The condition always returns false, so the splash ends with the first frame; it is
        // installed before super.onCreate as the splash library expects.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> false);

        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // The WebView must exist before handleDeepLink, which only queues the bridge load when
        // webView is set.
        setupWebView();

        Uri deepLink = getIntent() != null ? getIntent().getData() : null;
        // A recognised link returns early so the start page load cannot replace the bridge load;
        // saved state is not restored in that case.
        if (deepLink != null && handleDeepLink(deepLink)) {
            return;
        }

        // restoreState returns null when nothing could be restored, and the start page is then
        // loaded fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(START_URL + "?apk_cache=20");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes WebView history into the same bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from system settings changes permissions without onRequestPermissionsResult,
        // so the status is pushed, a held prompt is answered, and a parked action is replayed.
        pushLocationStatus();
        resolveGeoPrompt();
        runPendingAction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this link, not the launch intent.
        setIntent(intent);
        if (intent != null && intent.getData() != null && handleDeepLink(intent.getData())) {
            // The restart intent carries no data, so the onNewIntent it may trigger fails this
            // check and does not handle the link again.
            restartActivity();
        }
    }

    /**
     * Accepts only the app scheme (case-insensitive) with host oauth-return or oauth-callback and
     * a non-empty t parameter; for example <scheme>://oauth-callback?t=abc loads the consume URL
     * with t=abc. True means the link was recognised, even when webView is null and the load is
     * skipped.
     */
    private boolean handleDeepLink(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (!"veldezo".equalsIgnoreCase(scheme)) {
            return false;
        }

        String host = uri.getHost();
        if (host == null) {
            return false;
        }

        if (!"oauth-return".equalsIgnoreCase(host)
                && !"oauth-callback".equalsIgnoreCase(host)) {
            return false;
        }

        String token = uri.getQueryParameter("t");
        if (token == null || token.isEmpty()) {
            return false;
        }

        // appendQueryParameter encodes the token, so characters such as & or = in it cannot split
        // the query.
        Uri consumeUrl = Uri.parse(OAUTH_BRIDGE_CONSUME_URL)
                .buildUpon()
                .appendQueryParameter("t", token)
                .build();

        if (webView != null) {
            runOnUiThread(() -> {
                // Flush cookies before loading the token bridge URL.
                configureCookies();
                CookieManager.getInstance().flush();
                webView.loadUrl(consumeUrl.toString());
            });
        }
        return true;
    }

    /**
     * Brings this activity forward with CLEAR_TOP and SINGLE_TOP; a failed start is ignored.
     */
    private void restartActivity() {
        try {
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void clearGeoCallback() {
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Clears stored guidance state, then answers prompts and replays the parked action before
     * pushing the status, so the page sees the final level.
     */
    private void refreshLocationState() {
        LocationPermissions.clearGuidanceState(this);
        resolveGeoPrompt();
        runPendingAction();
        pushLocationStatus();
    }

    /**
     * Third-party cookie acceptance is set per WebView, so webView must already be created.
     */
    private void configureCookies() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * Checks run in order: app return link, Google login, external schemes or non-portal hosts,
     * then the portal itself. For example tel:123 goes to an ACTION_VIEW intent, while a portal
     * page is loaded through view.loadUrl. A true result tells the WebView not to load the URL
     * itself; false is returned only for null or an unrecognised return link.
     */
    private boolean handleUrlOverride(WebView view, String url) {
        if (url == null) {
            return false;
        }

        if (isOAuthReturnUrl(url)) {
            return handleOAuthReturn(url);
        }

        if (isGoogleLoginUrl(url)) {
            openGoogleLogin(url);
            return true;
        }

        if (url.startsWith("mailto:")
                || url.startsWith("tel:")
                || url.startsWith("geo:")
                || url.contains("google.com/maps")
                || !isVeldezoUrl(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
            return true;
        }

        view.loadUrl(url);
        return true;
    }

    /**
     * Prefix match, case-sensitive, unlike the case-insensitive checks in handleDeepLink.
     */
    private static boolean isOAuthReturnUrl(String url) {
        if (url == null) {
            return false;
        }
        return url.startsWith("veldezo://oauth-return")
                || url.startsWith("veldezo://oauth-callback");
    }

    /**
     * Either GPS or network enabled is enough; a missing service or any exception counts as
     * disabled.
     */
    private boolean isLocationProviderEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) {
                return false;
            }

            boolean gps = false;
            boolean network = false;
            try {
                gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
            }
            try {
                network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
            }
            return gps || network;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * null gives START_URL, absolute http(s) URLs pass unchanged, "/pages/a.php" becomes the
     * portal origin plus that path, and "pages/a.php" gets a slash inserted before it.
     */
    private static String normalizeUrl(String raw) {
        if (raw == null) {
            return START_URL;
        }
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return raw;
        }
        if (raw.startsWith("/")) {
            return "https://portal.example" + raw;
        }
        return "https://portal.example/" + raw;
    }

    /**
     * Exposed to page scripts as VeldezoAndroid. WebView calls these methods on its own background
     * thread, so UI and permission work is posted with runOnUiThread; the String getters answer
     * directly.
     */
    public class LocationJsBridge {
        @JavascriptInterface
        public void showLocationGuidance(String feature) {
            runOnUiThread(() -> {
                // A level of always already covers every feature, so only the status is refreshed.
                String level = LocationPermissions.getLocationLevel(LauncherActivity.this);
                if ("always".equals(level)) {
                    pushLocationStatus();
                    return;
                }

                String key = feature == null ? "feature" : feature;
                if (!LocationPermissions.shouldShowGuidance(LauncherActivity.this, key)) {
                    return;
                }

                // Background features show the dialog with level foreground or none; for example
                // feature background with level none opens showLocationDialog("none",
                // "background").
                if ("background".equals(feature) || "always".equals(feature)) {
                    String backgroundLevel =
                            "foreground".equals(level) ? "foreground" : "none";
                    showLocationDialog(backgroundLevel, feature);
                } else {
                    showLocationDialog(level, feature);
                }
            });
        }

        @JavascriptInterface
        public String getLocationPermissionStatus() {
            // Answers synchronously with the JSON that LocationPermissions builds.
            return LocationPermissions.getLocationStatusJson(LauncherActivity.this);
        }

        @JavascriptInterface
        public void requestLocation() {
            // requestNativeLocation is the parked action, so the fix is requested now if
            // permitted, or after a later grant.
            runOnUiThread(() -> ensureLocation("foreground", LauncherActivity.this::requestNativeLocation));
        }

        @JavascriptInterface
        public void startBackgroundTracking(String token) {
            runOnUiThread(() -> {
                // A null token becomes empty, so the stored preference and the service extra are
                // never null.
                String safeToken = token != null ? token : "";
                ensureLocation("always", () -> startBackgroundService(safeToken));
            });
        }

        @JavascriptInterface
        public void requestBackgroundLocation() {
            runOnUiThread(() -> {
                if (LocationPermissions.isBackgroundGranted(LauncherActivity.this)) {
                    pushLocationStatus();
                    return;
                }
                if (!LocationPermissions.isForegroundGranted(LauncherActivity.this)) {
                    ensureLocation("foreground", null);
                    return;
                }
                // On R and later the app settings page is opened; on Q the runtime request is
                // used. Below Q there is no separate background permission, so only the status is
                // pushed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    openAppSettings();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestBackgroundPermission();
                } else {
                    pushLocationStatus();
                }
            });
        }

        @JavascriptInterface
        public void openLocationSettings() {
            runOnUiThread(LauncherActivity.this::openAppSettings);
        }

        @JavascriptInterface
        public void stopBackgroundTracking() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(LauncherActivity.this, VeldezoBackgroundLocationService.class);
                    stopService(intent);
                    // Clears the same preference flag in the same file that startBackgroundService
                    // sets.
                    getSharedPreferences("veldezo_bg", MODE_PRIVATE)
                            .edit()
                            .putBoolean("background_tracking_active", false)
                            .apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public String isBackgroundTrackingActive() {
            // Reads the service's static running flag and returns it as the text true or false.
            return VeldezoBackgroundLocationService.running ? "true" : "false";
        }

        @JavascriptInterface
        public void startGoogleLogin(String url) {
            runOnUiThread(() -> {
                // With no URL the default start page already has bridge=1, and withBridgeParam
                // does not add it a second time.
                String loginUrl = (url == null || url.isEmpty())
                        ? OAUTH_START_URL + "?bridge=1"
                        : url;
                openGoogleLogin(loginUrl);
            });
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            // Empty input is dropped before posting; any scheme is passed to ACTION_VIEW, and
            // having no matching app is ignored.
            if (url == null || url.isEmpty()) {
                return;
            }
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void ensureLocationForFeature(String feature) {
            // Starts only the permission flow; no action is parked, so nothing runs after the
            // grant apart from the state refresh.
            runOnUiThread(() -> ensureLocation(feature != null ? feature : "foreground", null));
        }
    }

    /**
     * If the level is met, onReady runs at once and the status is pushed. Otherwise the action is
     * parked, replacing any earlier one. Level none shows the dialog or goes straight to the
     * system request. Feature always at level foreground shows the dialog or opens settings. Any
     * other combination shows nothing and waits for onResume. For example, feature always at level
     * foreground with guidance suppressed opens settings, and onResume replays the action once
     * background access is granted.
     */
    private void ensureLocation(String feature, Runnable onReady) {
        String level = LocationPermissions.getLocationLevel(this);
        if (LocationPermissions.meetsLevel(this, feature)) {
            if (onReady != null) {
                onReady.run();
            }
            pushLocationStatus();
            return;
        }

        pendingAction = onReady;
        pendingFeature = feature != null ? feature : "foreground";

        if ("none".equals(level)) {
            if (LocationPermissions.shouldShowGuidance(this, "feature")) {
                showLocationDialog("none", pendingFeature);
            } else {
                requestForegroundPermission();
            }
            return;
        }

        if ("always".equalsIgnoreCase(feature) && "foreground".equals(level)) {
            if (LocationPermissions.shouldShowGuidance(this, "background")) {
                showLocationDialog("foreground", pendingFeature);
            } else {
                openAppSettings();
            }
        }
    }

    private void showLocationDialog(String level, String feature) {
        // Only one dialog at a time; a second request while one shows is dropped, along with its
        // level and feature.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(LayoutIds.dialog_location_permission, null);
        TextView title = dialogView.findViewById(ViewIds.location_dialog_title);
        TextView body = dialogView.findViewById(ViewIds.location_dialog_body);
        TextView detail = dialogView.findViewById(ViewIds.location_dialog_detail);
        TextView step = dialogView.findViewById(ViewIds.location_dialog_step);

        title.setText(StringIds.location_permission_title);
        detail.setText(StringIds.location_system_dialog_hint);

        // hasFg comes from the level string passed in, and hasForegroundLocation from the live
        // permission check; the two can differ.
        boolean hasFg = "foreground".equals(level);
        boolean isAlwaysFeature = "always".equals(feature) || "background".equals(feature);

        if (hasFg) {
            body.setText(StringIds.location_always_denied_body);
            step.setVisibility(View.VISIBLE);
        } else {
            body.setText(StringIds.location_need_fine_body);
            // The step line is hidden only for a non-background feature below Q.
            step.setVisibility(!isAlwaysFeature && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ? View.GONE
                    : View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true);

        // Both buttons call onLocationDialogConfirmed; only the label differs. For example level
        // none, feature background and foreground already granted gives the open-settings label.
        if (!hasFg && (!isAlwaysFeature || !hasForegroundLocation())) {
            builder.setPositiveButton(StringIds.location_action_allow,
                    (d, w) -> onLocationDialogConfirmed(level, feature));
        } else {
            builder.setPositiveButton(StringIds.location_action_open_settings,
                    (d, w) -> onLocationDialogConfirmed(level, feature));
        }

        // Later records that guidance was shown, denies any held geolocation prompt and drops the
        // parked action. Cancelling by back or outside touch runs only the dismiss listener, so
        // those stay until onResume resolves them.
        builder.setNegativeButton(StringIds.location_action_later, (d, w) -> {
            LocationPermissions.recordGuidanceShown(this);
            denyGeolocation();
        });

        dialog = builder.create();
        // Clearing the field on dismiss lets the next showLocationDialog call show again.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
    }

    private void onLocationDialogConfirmed(String level, String feature) {
        // Foreground access is always requested first; background cannot be granted without it.
        if (!hasForegroundLocation()) {
            requestForegroundPermission();
            return;
        }

        // On Q and later, when background is needed but missing, R and later go to app settings
        // and Q uses the runtime request; otherwise the current state is refreshed and the parked
        // action replayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ("foreground".equals(level)
                || "always".equals(feature)
                || "background".equals(feature))
                && !LocationPermissions.isBackgroundGranted(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openAppSettings();
            } else {
                requestBackgroundPermission();
            }
            return;
        }

        refreshLocationState();
    }

    private void requestForegroundPermission() {
        // Fine and coarse are requested together under REQ_FINE. Below M permissions are granted
        // at install, so nothing is requested and no result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQ_FINE);
        }
    }

    private void requestBackgroundPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }, REQ_BACKGROUND);
        }
    }

    /**
     * Opens this app's details page; any change made there is picked up in onResume.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void denyGeolocation() {
        if (geoCallback != null) {
            // Denies without retaining, so the WebView will prompt again on the next geolocation
            // call.
            geoCallback.invoke(geoOrigin, false, false);
            clearGeoCallback();
        }
        pendingAction = null;
        pushLocationStatus();
    }

    /**
     * Runs only when pendingFeature's level is met; the field is cleared before running, so an
     * action that parks a new one is not wiped afterwards.
     */
    private void runPendingAction() {
        if (pendingAction != null && LocationPermissions.meetsLevel(this, pendingFeature)) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    /**
     * Answers the held prompt with the current foreground permission, without retaining, then
     * clears it.
     */
    private void resolveGeoPrompt() {
        if (geoCallback == null) {
            return;
        }
        if (hasForegroundLocation()) {
            geoCallback.invoke(geoOrigin, true, false);
        } else {
            geoCallback.invoke(geoOrigin, false, false);
        }
        clearGeoCallback();
    }

    /**
     * Three gates in order: foreground permission, an enabled provider, then a fresh fix.
     */
    private void requestNativeLocation() {
        if (!hasForegroundLocation()) {
            if (LocationPermissions.shouldShowGuidance(this, "feature")) {
                showLocationDialog("none", "foreground");
            } else {
                requestForegroundPermission();
            }
            return;
        }

        if (!isLocationProviderEnabled()) {
            // The toast is shown, location source settings are opened, and the page gets the
            // location_disabled error.
            Toast.makeText(this,
                    "\u0634\u0639\u0644 Location \u0645\u0646 \u0627\u0644\u0647\u0627\u062a\u0641 \u062b\u0645 \u0639\u0627\u0648\u062f \u062c\u0631\u0651\u0628.",
                    Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception ignored) {
            }
            sendLocationError("location_disabled");
            return;
        }

        requestFreshLocation();
    }

    /**
     * Uses the locationManager field, which requestFreshLocation sets before calling. It returns
     * the newer of the GPS and network last-known fixes; for example GPS at time 1000 and network
     * at 5000 returns the network fix. A provider that throws is skipped.
     */
    private Location getLastKnownLocation() {
        Location best = null;
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gps != null) {
                best = gps;
            }
        } catch (Exception ignored) {
        }
        try {
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (network != null) {
                if (best == null || network.getTime() > best.getTime()) {
                    best = network;
                }
            }
        } catch (Exception ignored) {
        }
        return best;
    }

    /**
     * Fresh means under 90 seconds old with accuracy above 0 and at most 120 metres; a fix without
     * accuracy counts as 9999 and is never fresh. For example 30000 ms old at 50 m is fresh, while
     * 200 m is not.
     */
    private boolean isLocationFresh(Location location) {
        long age = System.currentTimeMillis() - location.getTime();
        float acc = location.hasAccuracy() ? location.getAccuracy() : 9999f;
        return age < 90000 && acc > 0 && acc <= 120;
    }

    /**
     * Order: guard, fetch the manager, try a fresh last-known fix, register on both providers,
     * then arm the timeout.
     */
    private void requestFreshLocation() {
        if (locating) {
            return;
        }
        locating = true;

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            locating = false;
            sendLocationError("location_manager_null");
            return;
        }

        Location last = getLastKnownLocation();
        if (last != null && isLocationFresh(last)) {
            locating = false;
            sendLocationResult(last);
            return;
        }

        // The same listener is registered on GPS and network; the first update clears locating and
        // removes the listener from both, so only one result is sent.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (locating) {
                    locating = false;
                    try {
                        locationManager.removeUpdates(this);
                    } catch (Exception ignored) {
                    }
                    if (location != null) {
                        sendLocationResult(location);
                    } else {
                        sendLocationError("null_location");
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // Updates every 1000 ms with no minimum distance. A SecurityException on GPS ends the
            // request before the network registration; other exceptions, such as a missing
            // provider, fall through to network.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
        } catch (SecurityException e) {
            locating = false;
            sendLocationError("security_exception_gps");
            return;
        } catch (Exception ignored) {
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
        } catch (Exception ignored) {
        }

        // After 12 seconds with no update, the listener is removed and any last-known fix is sent,
        // fresh or not; with none, the page gets timeout_no_location.
        handler.postDelayed(() -> {
            if (locating) {
                locating = false;
                try {
                    locationManager.removeUpdates(listener);
                } catch (Exception ignored) {
                }
                Location fallback = getLastKnownLocation();
                if (fallback != null) {
                    sendLocationResult(fallback);
                } else {
                    sendLocationError("timeout_no_location");
                }
            }
        }, 12000);
    }

    private void sendLocationResult(Location location) {
        // The window check makes the call do nothing when the page defines no handler; acc is sent
        // as 0 when the fix has no accuracy.
        final String js = "window.VELDEZO_RECEIVE_NATIVE_LOCATION && window.VELDEZO_RECEIVE_NATIVE_LOCATION({" +
                "ok:true," +
                "lat:" + location.getLatitude() + "," +
                "lng:" + location.getLongitude() + "," +
                "acc:" + (location.hasAccuracy() ? location.getAccuracy() : 0) +
                "});";
        // evaluateJavascript must run on the UI thread, and senders here include the timeout and
        // listener callbacks.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private void sendLocationError(String reason) {
        final String js = "window.VELDEZO_RECEIVE_NATIVE_LOCATION && window.VELDEZO_RECEIVE_NATIVE_LOCATION({" +
                "ok:false," +
                "reason:'" + reason.replace("'", "") + "'" +
                "});";
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private void pushLocationStatus() {
        // Called from onResume and from bridge paths, so the WebView may not exist yet.
        if (webView == null) {
            return;
        }
        String level = LocationPermissions.getLocationLevel(this);
        final String js = "window.VELDEZO_LOCATION_ON_STATUS && window.VELDEZO_LOCATION_ON_STATUS('" +
                level.replace("'", "") + "');";
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private void startBackgroundService(String token) {
        // Below Q there is no separate background permission, so foreground access is enough
        // there.
        if (LocationPermissions.isBackgroundGranted(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                SharedPreferences prefs = getSharedPreferences("veldezo_bg", MODE_PRIVATE);
                // Token and active flag are saved before the service starts; the token is also
                // passed as an extra.
                prefs.edit()
                        .putString("background_token", token)
                        .putBoolean("background_tracking_active", true)
                        .apply();

                Intent intent = new Intent(this, VeldezoBackgroundLocationService.class);
                intent.putExtra("token", token);
                // On O and later a background start must use startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                LocationPermissions.clearGuidanceState(this);
                pushLocationStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without background access the dialog is shown with the current level and the service
            // is not started.
            showLocationDialog(LocationPermissions.getLocationLevel(this), "background");
            pushLocationStatus();
        }
    }

    private boolean hasForegroundLocation() {
        return LocationPermissions.isForegroundGranted(this);
    }

    private void setupWebView() {
        webView = new WebView(this);
        // Sets a dark background colour so the view is not white before the first page paints.
        webView.setBackgroundColor(0xFF071426);
        setContentView(webView);

        configureCookies();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String ua = WebSettings.getDefaultUserAgent(this);
        // Adds the app marker to the default user agent only once, so a default that already
        // carries it is left unchanged.
        if (!ua.contains("VELDEZO-APP")) {
            settings.setUserAgentString(ua + " VELDEZO-APP/1");
        }

        // Page scripts reach LocationJsBridge under the name VeldezoAndroid.
        webView.addJavascriptInterface(new LocationJsBridge(), "VeldezoAndroid");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isGoogleLoginUrl(url)) {
                    view.stopLoading();
                    openGoogleLogin(url);
                    return;
                }
                if (isOAuthReturnUrl(url)) {
                    view.stopLoading();
                    handleOAuthReturn(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations load normally without routing.
                if (!request.isForMainFrame()) {
                    return false;
                }
                String url = request.getUrl() != null ? request.getUrl().toString() : null;
                return handleUrlOverride(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On N and later the WebResourceRequest overload handles navigation, so this one
                // returns false to avoid routing twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return false;
                }
                return handleUrlOverride(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // Popup windows: Google login links open in a Custom Tab, other links are routed like a
                // navigation; no WebView popup is created.
                WebView.HitTestResult result = view.getHitTestResult();
                // The popup URL comes from the hit test of the last touched link. Returning false
                // without sending resultMsg means no popup WebView is ever created.
                String popupUrl = null;
                if (result != null) {
                    popupUrl = result.getExtra();
                }
                if (popupUrl != null && (isGoogleLoginUrl(popupUrl) || isOAuthStartUrl(popupUrl))) {
                    // The URL is normalized first, so a relative link such as
                    // /pages/google_oauth_start.php becomes absolute and gets bridge=1.
                    openGoogleLogin(normalizeUrl(popupUrl));
                } else if (popupUrl != null) {
                    handleUrlOverride(view, popupUrl);
                }
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // With foreground or always access the origin is granted at once; otherwise the
                // callback is held until a dialog choice, onResume or a permission result answers
                // it.
                String level = LocationPermissions.getLocationLevel(LauncherActivity.this);
                if ("always".equals(level) || "foreground".equals(level)) {
                    callback.invoke(origin, true, false);
                    return;
                }

                geoCallback = callback;
                geoOrigin = origin;

                if (LocationPermissions.shouldShowGuidance(LauncherActivity.this, "geolocation")) {
                    showLocationDialog("none", "geolocation");
                } else {
                    callback.invoke(origin, false, false);
                    clearGeoCallback();
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // All requested resources are granted only to https origins on the two portal
                // hosts; any other origin is denied.
                if (isVeldezoOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
    }

    private static boolean isGoogleLoginUrl(String url) {
        if (url == null) {
            return false;
        }
        // Matches Google account sign-in paths anywhere, or OAuth start pages on the portal hosts.
        return url.contains("accounts.google.com/o/oauth2")
                || url.contains("accounts.google.com/signin")
                || (isVeldezoUrl(url) && isOAuthStartUrl(url));
    }

    private static boolean isVeldezoUrl(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return "portal.example".equalsIgnoreCase(host)
                || "www.portal.example".equalsIgnoreCase(host);
    }

    /**
     * Unlike isVeldezoUrl, this check also requires the https scheme.
     */
    private static boolean isVeldezoOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        String host = origin.getHost();
        return "https".equalsIgnoreCase(origin.getScheme())
                && ("portal.example".equalsIgnoreCase(host)
                || "www.portal.example".equalsIgnoreCase(host));
    }

    private static boolean isOAuthStartUrl(String url) {
        if (url == null) {
            return false;
        }
        // Substring checks, so a path match anywhere in the URL, including the query, counts.
        return url.contains("/pages/google_oauth_start")
                || url.contains("/pages/google_oauth_start_app")
                || url.contains("/pages/google_external");
    }

    /**
     * URLs that are not OAuth start pages are only normalized. For example
     * "/pages/google_external?x=1" becomes the absolute URL plus "&bridge=1", and a URL without
     * "?" gets "?bridge=1".
     */
    private static String withBridgeParam(String url) {
        String normalized = normalizeUrl(url);
        if (!isOAuthStartUrl(normalized)) {
            return normalized;
        }
        if (normalized.contains("bridge=1")) {
            return normalized;
        }
        return normalized + (normalized.contains("?") ? "&" : "?") + "bridge=1";
    }

    /**
     * Opens Google login in a Custom Tab, falling back to an external browser.
     */
    private void openGoogleLogin(String url) {
        // Catching Throwable also covers failures inside the Custom Tabs library; the fallback is
        // a plain ACTION_VIEW, and a final toast shows if that fails too.
        final String target = withBridgeParam(url);
        runOnUiThread(() -> {
            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                CustomTabsIntent customTabs = builder.build();
                customTabs.launchUrl(LauncherActivity.this, Uri.parse(target));
            } catch (Throwable t) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(LauncherActivity.this,
                            "تعذر فتح Google Login.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A parse failure returns false, so handleUrlOverride then lets the WebView load the URL
     * itself.
     */
    private boolean handleOAuthReturn(String url) {
        try {
            return handleDeepLink(Uri.parse(url));
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After a foreground grant, guidance is reset and a held prompt answered. Then the parked
        // action runs; without one, on Q and later without background access the always dialog is
        // offered, and otherwise a fix is requested.
        if (requestCode == REQ_FINE) {
            if (hasForegroundLocation()) {
                LocationPermissions.clearGuidanceState(this);
                resolveGeoPrompt();
                Runnable action = pendingAction;
                if (action != null) {
                    pendingAction = null;
                    action.run();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && !LocationPermissions.isBackgroundGranted(this)) {
                    showLocationDialog("foreground", "always");
                } else {
                    requestNativeLocation();
                }
            } else {
                // On denial the page gets permission_denied, any held prompt is denied and the
                // parked action is dropped.
                sendLocationError("permission_denied");
                denyGeolocation();
            }
            return;
        }

        if (requestCode == REQ_BACKGROUND) {
            // A background grant refreshes everything; a refusal only updates the page status.
            if (LocationPermissions.isBackgroundGranted(this)) {
                refreshLocationState();
            } else {
                pushLocationStatus();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through WebView history first and leaves the activity only when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
