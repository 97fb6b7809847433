/*
 * Checks the converter that turns a latitude/longitude fix into floorplan map pixels. A hall row
 * supplies the image transform, and a floorplan row supplies the size the map draws the image at.
 * bearingOf records, in the shared bearing field, whichever BearingStrategy callback a position
 * invokes.
 */
package com.syrivel.android.geolocation.telmeno.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.atouch.domain.geolocalization.GeolocationPosition;
import com.syrivel.atouch.domain.geolocalization.PositionConverter;
import com.syrivel.testing.ShowDatabaseFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.syrivel.android.geolocation.telmeno.configuration.ConfigurationProviderFactoryTest.insertHall;

@RunWith(RobolectricTestRunner.class)
public class MapPositionConverterFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Last value written by bearingOf's strategy; it stays NaN until a callback runs.
     */
    private float bearing = Float.NaN;

    @Test
    public void convertsFixesToMapPixels() {
        SQLiteDatabase db = ShowDatabaseFixture.create(context);
        // x = 2 * 10 + 3 * 1 + 5 = 28 and y = 2 * 2 + 3 * 3 + 6 = 19 image pixels; the map draws
        // the 4096 x 2048 image at 2048 x 512, so 14 and 4.75.
        insertHall(db, "level0", 0, 10, 2, 1, 3, 5, 6, 4096, 2048, 20, 30);
        db.execSQL("INSERT INTO floorplan (name, width, height) VALUES ('level0', 2048, 512)");
        PositionConverter converter = MapPositionConverterFactory.newPositionConverter(context);

        // Latitude 2 and longitude 3 give the pixels in the comment above, accuracy 5 m, bearing
        // 10; true marks the bearing as present.
        GeolocationPosition position = converter.convert(2, 3, 0, 5, 10, true);
        assertEquals("level0", position.getFloorplan());
        assertEquals(14, position.getX(), 1e-4);
        assertEquals(4.75, position.getY(), 1e-4);
        assertEquals(50, position.getAccuracy(), 1e-4); // 5 m at 20 px/m, halved
        assertEquals(-20, bearingOf(position), 0); // 10 minus the hall's rotation of 30
        // With the last argument false, bearingOf records 0, the value its noBearingAvailable
        // callback writes.
        assertEquals(0, bearingOf(converter.convert(2, 3, 0, 5, 10, false)), 0);

        // Altitude 8 matches no hall row, since only altitude 0 is seeded, so the shared NULL
        // position is expected and compared by identity.
        assertSame(GeolocationPosition.NULL, converter.convert(2, 3, 8, 5, 10, true));
    }

    private float bearingOf(GeolocationPosition position) {
        // The field is returned right after applyBearing returns, so the result is only right if
        // the callback runs during that call.
        position.applyBearing(new GeolocationPosition.BearingStrategy() {
            @Override
            public void rotate(float rotation) {
                bearing = rotation;
            }

            @Override
            public void noBearingAvailable() {
                bearing = 0;
            }
        });
        return bearing;
    }
}
