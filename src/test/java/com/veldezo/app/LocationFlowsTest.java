package com.veldezo.app;

import static com.veldezo.app.LauncherActivityTest.bridge;
import static com.veldezo.app.LauncherActivityTest.launch;
import static com.veldezo.app.LauncherActivityTest.webView;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import location.LocationPermissions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationFlowsTest.ScriptLog.class)
public class LocationFlowsTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final String RECEIVE = "window.VELDEZO_RECEIVE_NATIVE_LOCATION && window.VELDEZO_RECEIVE_NATIVE_LOCATION(";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    private static Location fix(double lat, double lng, float acc) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(acc);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Keeps every script sent to the page, where ShadowWebView keeps the last one only. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static List<String> scripts(LauncherActivity activity) {
        ShadowLooper.idleMainLooper();
        return ((ScriptLog) Shadow.extract(webView(activity))).scripts;
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(AlertDialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private static class Geo implements GeolocationPermissions.Callback {
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    private static class WebRequest extends PermissionRequest {
        private final String origin;
        String[] granted;
        boolean denied;

        WebRequest(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void statusJsonFollowsTheGrantedLevel() {
        LauncherActivity.LocationJsBridge bridge = bridge(launch(null).get());
        assertEquals("{\"foreground\":false,\"background\":false,\"level\":\"none\","
                + "\"canRequestBackground\":false,\"backgroundActive\":false}", bridge.getLocationPermissionStatus());
        shadowOf(app).grantPermissions(COARSE);
        assertEquals("{\"foreground\":true,\"background\":false,\"level\":\"foreground\","
                + "\"canRequestBackground\":true,\"backgroundActive\":false}", bridge.getLocationPermissionStatus());
        shadowOf(app).grantPermissions(BACKGROUND);
        assertEquals("{\"foreground\":true,\"background\":true,\"level\":\"always\","
                + "\"canRequestBackground\":false,\"backgroundActive\":false}", bridge.getLocationPermissionStatus());
    }

    @Test
    public void guidanceDialogAsksForThePermissionOrOpensSettings() {
        LauncherActivity activity = launch(null).get();
        bridge(activity).showLocationGuidance("feature");
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_permission_title), text(dialog, R.id.location_dialog_title));
        assertEquals(activity.getString(R.string.location_need_fine_body), text(dialog, R.id.location_dialog_body));
        assertEquals(activity.getString(R.string.location_system_dialog_hint), text(dialog, R.id.location_dialog_detail));
        assertEquals(activity.getString(R.string.location_action_allow),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{FINE, COARSE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(FINE);
        bridge(activity).ensureLocationForFeature("always");
        dialog = latestDialog();
        assertEquals(activity.getString(R.string.location_always_denied_body), text(dialog, R.id.location_dialog_body));
        assertEquals(activity.getString(R.string.location_action_open_settings),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.veldezo.app", settings.getDataString());
    }

    @Test
    public void requestLocationAnswersThroughThePermissionResult() {
        LauncherActivity activity = launch(null).get();
        String[] asked = {FINE, COARSE};

        bridge(activity).requestLocation();
        activity.onRequestPermissionsResult(9001, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(scripts(activity).contains(RECEIVE + "{ok:false,reason:'permission_denied'});"));

        bridge(activity).requestLocation();
        shadowOf(app).grantPermissions(asked);
        locations.setLocationEnabled(false);
        activity.onRequestPermissionsResult(9001, asked, GRANTED);
        assertTrue(scripts(activity).contains(RECEIVE + "{ok:false,reason:'location_disabled'});"));
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).denyPermissions(asked);
        bridge(activity).requestLocation();
        shadowOf(app).grantPermissions(asked);
        locations.setLocationEnabled(true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.5, 35.25, 10f));
        activity.onRequestPermissionsResult(9001, asked, GRANTED);
        assertTrue(scripts(activity).contains(RECEIVE + "{ok:true,lat:31.5,lng:35.25,acc:10.0});"));
    }

    @Test
    public void requestLocationTimesOutOrSendsTheNextFix() {
        shadowOf(app).grantPermissions(FINE);
        LauncherActivity activity = launch(null).get();

        bridge(activity).requestLocation();
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertTrue(scripts(activity).contains(RECEIVE + "{ok:false,reason:'timeout_no_location'});"));

        bridge(activity).requestLocation();
        locations.simulateLocation(fix(24.7, 46.6, 30f));
        assertTrue(scripts(activity).contains(RECEIVE + "{ok:true,lat:24.7,lng:46.6,acc:30.0});"));
    }

    @Test
    public void webGeolocationAndPermissionRequestsFollowTheLevelAndOrigin() {
        LauncherActivity activity = launch(null).get();
        WebChromeClient chrome = webView(activity).getWebChromeClient();

        Geo later = new Geo();
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example/", later);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Boolean.FALSE, later.allowed);
        assertFalse(LocationPermissions.shouldShowGuidance(activity, "page"));

        Geo waiting = new Geo();
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example/", waiting);
        assertTrue(latestDialog().isShowing());
        assertNull(waiting.allowed);
        shadowOf(app).grantPermissions(FINE);
        activity.onRequestPermissionsResult(9001, new String[]{FINE, COARSE}, GRANTED);
        assertEquals(Boolean.TRUE, waiting.allowed);

        Geo direct = new Geo();
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example/", direct);
        assertEquals(Boolean.TRUE, direct.allowed);

        WebRequest portal = new WebRequest("https://portal.example/");
        chrome.onPermissionRequest(portal);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, portal.granted);
        WebRequest other = new WebRequest("http://portal.example/");
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
    }

    @Test
    public void backgroundTrackingSendsEachFixWithTheTokenToThePortal() throws Exception {
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        portal.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        portal.start();
        // The portal's https address is answered by this machine's server for the rest of the run.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                return new URL("http", portal.getAddress().getHostString(), portal.getAddress().getPort(),
                        url.getFile()).openConnection();
            }
        });

        try {
            LauncherActivity activity = launch(null).get();
            bridge(activity).startBackgroundTracking("tok 1");
            assertTrue(latestDialog().isShowing());
            assertNull(shadowOf(app).getNextStartedService());

            shadowOf(app).grantPermissions(FINE, COARSE, BACKGROUND);
            bridge(activity).startBackgroundTracking("tok 1");
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(VeldezoBackgroundLocationService.class.getName(), started.getComponent().getClassName());
            assertEquals("tok 1", started.getStringExtra("token"));

            ServiceController<VeldezoBackgroundLocationService> service =
                    Robolectric.buildService(VeldezoBackgroundLocationService.class, started).create().startCommand(0, 1);
            assertEquals("true", bridge(activity).isBackgroundTrackingActive());

            locations.simulateLocation(fix(21.4, 39.8, 15f));
            ShadowLooper.idleMainLooper();
            assertEquals("POST /pages/background_location.php token=tok+1&lat=21.4&lng=39.8&acc=15.0",
                    received.poll(10, TimeUnit.SECONDS));

            bridge(activity).stopBackgroundTracking();
            assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
            service.destroy();
            assertEquals("false", bridge(activity).isBackgroundTrackingActive());
        } finally {
            portal.stop(0);
        }
    }
}
