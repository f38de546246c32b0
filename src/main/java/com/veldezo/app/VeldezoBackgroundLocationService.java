package com.veldezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import location.NotificationBuilders;

/**
 * Foreground service that sends each location fix, with the page's token, to the portal.
 */
public class VeldezoBackgroundLocationService extends Service {
    private static final String UPLOAD_URL = "https://portal.example/pages/background_location.php";
    private static final String CHANNEL_ID = "veldezo_background_location";
    private static final int NOTIFICATION_ID = 9003;

    public static volatile boolean running = false;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private String token = "";

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                sendLocation(location);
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

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();

        String extra = intent != null ? intent.getStringExtra("token") : null;
        token = extra != null
                ? extra
                : getSharedPreferences("veldezo_bg", MODE_PRIVATE).getString("background_token", "");

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 20, listener);
        } catch (Exception ignored) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 20, listener);
        } catch (Exception ignored) {
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                "تتبع الموقع", NotificationManager.IMPORTANCE_LOW));
        Notification notification = NotificationBuilders.createBuilder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Veldezo")
                .setContentText("تتبع الموقع في الخلفية يعمل.")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void sendLocation(Location location) {
        final String sentToken = token;
        final String fix = "&lat=" + location.getLatitude()
                + "&lng=" + location.getLongitude()
                + "&acc=" + (location.hasAccuracy() ? location.getAccuracy() : 0);
        sender.execute(() -> {
            HttpURLConnection connection = null;
            try {
                byte[] body = ("token=" + URLEncoder.encode(sentToken, "UTF-8") + fix)
                        .getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(listener);
            }
        } catch (Exception ignored) {
        }
        sender.shutdown();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
