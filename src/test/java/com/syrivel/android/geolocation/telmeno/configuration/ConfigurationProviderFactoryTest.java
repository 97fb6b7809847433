/*
 * Checks that the configuration provider built from a context reads hall levels and the API key
 * from the show database that ShowDatabaseFixture recreates for each test. The public insertHall
 * helper is also imported by the position and shared-location tests, which seed halls the same
 * way.
 */
package com.syrivel.android.geolocation.telmeno.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.testing.ShowDatabaseFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationProviderFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A hall level row: floorplan, altitude, lat_x, lat_y, lon_x, lon_y, offsets, image, px/m, rotation. */
    public static void insertHall(SQLiteDatabase db, String floorplan, double altitude, double... values) {
        // values must hold at least ten numbers, in the column order given in the insert. Fewer
        // throws ArrayIndexOutOfBoundsException, and any beyond the tenth are ignored.
        db.execSQL("INSERT INTO telmeno_hall_config (floorplan_name, altitude, lat_x, lat_y, lon_x, lon_y, offset_x,"
                + " offset_y, image_width, image_height, pixels_per_meter, clockwise_rotation_degrees)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{floorplan, altitude, values[0], values[1],
                values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9]});
    }

    @Test
    public void resolvesHallsAndApiKeyFromTheShowDatabase() {
        SQLiteDatabase db = ShowDatabaseFixture.create(context);
        // Each column gets a distinct value, so each getter below can be tied to one column: lat_x
        // 10, offset_y 6, image_height 2048, rotation 30.
        insertHall(db, "hall1-level0", 0, 10, 2, 1, 3, 5, 6, 4096, 2048, 20, 30);
        insertHall(db, "hall1-level1", 4.5, 1, 1, 1, 1, 0, 0, 100, 100, 1, 0);
        TelmeNoConfigurationProvider provider = ConfigurationProviderFactory.newConfigurationProvider(context);

        // 4.5 equals the second row's altitude. Below, 2.0 matches neither row and is expected to
        // give null.
        TelmeNoHallConfiguration byAltitude = provider.resolveConfigurationFromAltitude(4.5);
        assertEquals("hall1-level1", byAltitude.getFloorplanName());
        TelmeNoHallConfiguration byFloorplan = provider.resolveConfigurationFromFloorplan("hall1-level0");
        assertEquals(0, byFloorplan.getAltitude(), 0);
        assertEquals(10, byFloorplan.getLatX(), 0);
        assertEquals(6, byFloorplan.getOffsetY(), 0);
        assertEquals(2048, byFloorplan.getOriginalImageHeight(), 0);
        assertEquals(30, byFloorplan.getBearingClockwiseRotation(), 0);

        assertNull(provider.resolveConfigurationFromAltitude(2.0));
        assertNull(provider.resolveConfigurationFromFloorplan("hall2"));
        // With no geolocation_settings row, the key is expected as an empty string, not null.
        assertEquals("", provider.resolveAPIKey());

        // The provider was built before this insert and still returns the new key, so the key is
        // read when asked for, not at construction.
        db.execSQL("INSERT INTO geolocation_settings (api_key) VALUES (?)", new Object[]{"key-123"});
        assertEquals("key-123", provider.resolveAPIKey());
    }
}
