package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void levelsAndRequirements() {
        assertEquals("none", LocationPermissions.getLocationLevel(app));
        assertFalse(LocationPermissions.meetsLevel(app, "foreground"));
        assertTrue(LocationPermissions.meetsLevel(app, "geolocation"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("none", LocationPermissions.getLocationLevel(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("always", LocationPermissions.getLocationLevel(app));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("foreground", LocationPermissions.getLocationLevel(app));
        assertTrue(LocationPermissions.meetsLevel(app, "FOREGROUND"));
        assertFalse(LocationPermissions.meetsLevel(app, "Always"));
    }

    private void shownHoursAgo(long hours) {
        app.getSharedPreferences("veldezo_location_guidance", Context.MODE_PRIVATE).edit()
                .putLong("dismissed_at", System.currentTimeMillis() - hours * 3600 * 1000).commit();
    }

    @Test
    public void guidanceCooldownLetsSilentSourcesShowEightTimesSeventyTwoHoursApart() {
        for (int shown = 0; shown < 8; shown++) {
            assertTrue(LocationPermissions.shouldShowGuidance(app, "page"));
            LocationPermissions.recordGuidanceShown(app);
            assertFalse(LocationPermissions.shouldShowGuidance(app, "page"));
            for (String source : new String[]{"force", "feature", "background", "geolocation"}) {
                assertTrue(LocationPermissions.shouldShowGuidance(app, source));
            }
            shownHoursAgo(71);
            assertFalse(LocationPermissions.shouldShowGuidance(app, "page"));
            shownHoursAgo(72);
        }
        assertFalse(LocationPermissions.shouldShowGuidance(app, "page"));

        LocationPermissions.clearGuidanceState(app);
        assertTrue(LocationPermissions.shouldShowGuidance(app, "page"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertFalse(LocationPermissions.shouldShowGuidance(app, "force"));
    }
}
