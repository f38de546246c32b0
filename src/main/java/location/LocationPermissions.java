package location;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.veldezo.app.VeldezoBackgroundLocationService;

/**
 * Three-tier location permission abstraction.
 * 
 * Maps Android's permission model (COARSE / FINE → BACKGROUND)
 * to 3 levels:
 * 
 * "none"        — no location permission
 * "foreground"  — fine or coarse location
 * "always"      — background location
 * 
 * Also keeps the guidance cooldown: silent sources show the overlay up to
 * 8 times and wait 72h after each recorded showing.
 */
public abstract class LocationPermissions {

    // ── State detection ────────────────────────────────────────────────────

    /** Foreground location granted? */
    public static boolean isForegroundGranted(Context context) {
        // Below API 23 permissions are granted at install time, so foreground access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // Either fine or coarse counts, so a coarse-only grant still rates as foreground.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Background location granted? (Android Q+, same as foreground pre-Q) */
    public static boolean isBackgroundGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return isForegroundGranted(context); // pre-Q: foreground grant includes bg
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Current effective location level.
     * @return "none", "foreground", or "always"
     */
    public static String getLocationLevel(Context context) {
        // Foreground is checked first, so "always" is only reported when foreground is also
        // granted.
        if (!isForegroundGranted(context)) return "none";
        if (isBackgroundGranted(context)) return "always";
        return "foreground";
    }

    /** Does this level satisfy a required level? */
    public static boolean meetsLevel(Context context, String requiredLevel) {
        String current = getLocationLevel(context);
        // Matching ignores case. An unknown, empty or null requirement falls through and counts as
        // met.
        if ("always".equalsIgnoreCase(requiredLevel)) return "always".equals(current);
        if ("foreground".equalsIgnoreCase(requiredLevel)) {
            return "foreground".equals(current) || "always".equals(current);
        }
        return true; // no requirement
    }

    /** Location status as JSON. */
    public static String getLocationStatusJson(Context context) {
        String level = getLocationLevel(context);
        boolean fg = isForegroundGranted(context);
        boolean bg = isBackgroundGranted(context);
        // Background can only be requested separately from Q on, and only once foreground is held.
        boolean canRequestBg = fg && !bg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Reports whether the service is running, not whether the permission is granted.
        boolean serviceActive = VeldezoBackgroundLocationService.running;
        // Built by hand. The level is one of three fixed words, so nothing needs escaping.
        return "{"
            + "\"foreground\":" + fg
            + ",\"background\":" + bg
            + ",\"level\":\"" + level + "\""
            + ",\"canRequestBackground\":" + canRequestBg
            + ",\"backgroundActive\":" + serviceActive
            + "}";
    }

    // ── Guidance cooldown ──────────────────────────────────────────────────

    private static final String GUIDANCE_PREFS = "veldezo_location_guidance";
    private static final String KEY_DISMISSED_AT = "dismissed_at";
    private static final String KEY_SHOW_COUNT = "show_count";
    /**
     * 72 × 3600 × 1000 = 259,200,000 ms.
     */
    private static final long COOLDOWN_MS = 72L * 60 * 60 * 1000; // 72 hours
    private static final int MAX_SILENT_SHOWS = 8;

    /**
     * Should we show the location guidance now?
     * @param source - "force", "feature", "background" and "geolocation" always show; other sources respect the cooldown
     * @return true if the overlay should be displayed
     */
    public static boolean shouldShowGuidance(Context context, String source) {
        // Background location already granted → no guidance needed
        if ("always".equals(getLocationLevel(context))) return false;

        // Explicit sources → always show
        if ("force".equals(source) || "feature".equals(source)) return true;
        // These sources skip both the cooldown and the show limit.
        if ("background".equals(source) || "geolocation".equals(source)) return true;

        // Other sources → respect cooldown
        SharedPreferences prefs = context.getSharedPreferences(GUIDANCE_PREFS, Context.MODE_PRIVATE);
        // 0 means never recorded. recordGuidanceShown writes this time, so the wait runs from the
        // last showing.
        long dismissedAt = prefs.getLong(KEY_DISMISSED_AT, 0);
        // A clock set back gives a negative difference, which also keeps the cooldown active.
        if (dismissedAt > 0 && (System.currentTimeMillis() - dismissedAt) < COOLDOWN_MS) {
            return false; // Recently dismissed — back off
        }

        int showCount = prefs.getInt(KEY_SHOW_COUNT, 0);
        // Example: after 8 recorded showings, silent sources never show again until
        // clearGuidanceState resets the count.
        return showCount < MAX_SILENT_SHOWS;
    }

    /** Record that the guidance was shown. */
    public static void recordGuidanceShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GUIDANCE_PREFS, Context.MODE_PRIVATE);
        // Each showing both restarts the 72h wait and adds one to the count.
        prefs.edit()
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
            .putInt(KEY_SHOW_COUNT, prefs.getInt(KEY_SHOW_COUNT, 0) + 1)
            .apply();
    }

    /** Clear the cooldown and the show count. */
    public static void clearGuidanceState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GUIDANCE_PREFS, Context.MODE_PRIVATE);
        // The count is set to 0 rather than removed, and reads default to 0 either way.
        prefs.edit().remove(KEY_DISMISSED_AT).putInt(KEY_SHOW_COUNT, 0).apply();
    }
}
