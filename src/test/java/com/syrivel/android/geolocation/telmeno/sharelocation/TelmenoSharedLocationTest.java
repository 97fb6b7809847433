/*
 * Checks how a map position becomes a shared GPS location. The position is converted back to
 * latitude and longitude through the hall row and is sent only if a lattice point of its floorplan
 * lies within the minimal distance from settings; otherwise the request is cancelled. share
 * records each putArg as key=value text, then prefixes 'sent ' on send or appends 'cancelled' on
 * cancel.
 */
package com.syrivel.android.geolocation.telmeno.sharelocation;

import static com.syrivel.android.geolocation.telmeno.configuration.ConfigurationProviderFactoryTest.insertHall;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.atouch.domain.geolocalization.peoplefinder.ShareRequestAggregate;
import com.syrivel.domain.map.coordinate.MapPosition;
import com.syrivel.testing.ShowDatabaseFixture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelmenoSharedLocationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sendsTheGpsLocationNearALatticePointElseCancels() throws Exception {
        SQLiteDatabase db = ShowDatabaseFixture.create(context);
        // x = 1000 lat and y = 1000 lon image pixels, image 1000 x 1000 drawn at 2000 x 2000, 10 px/m.
        insertHall(db, "level0", 3, 1000, 0, 0, 1000, 0, 0, 1000, 1000, 10, 0);
        db.execSQL("INSERT INTO floorplan (name, width, height) VALUES ('level0', 2000, 2000)");
        // (540, 400) is the point nearest to the shared position (500, 400), 40 map pixels away;
        // (900, 900) is far off.
        db.execSQL("INSERT INTO lattice_point (floorplan_name, x, y) VALUES ('level0', 540, 400), ('level0', 900, 900)");
        db.execSQL("INSERT INTO geolocation_settings (api_key, share_location_minimal_distance) VALUES ('k', 3)");

        // 40 map px from the nearest point: 20 image px, 2 m.
        String sent = share(new MapPosition("level0", 500, 400));
        // The recorded text is 'sent geoloc=' followed by the JSON value, so the prefix is cut
        // before parsing.
        JSONObject geoloc = new JSONObject(sent.substring("sent geoloc=".length()));
        // The coordinates are the position's own, not the lattice point's: map 500 halves to image
        // 250, and 250 / lat_x 1000 = 0.25; likewise 400 becomes 200, and 200 / 1000 = 0.2.
        assertEquals(0.25, geoloc.getDouble("latitude"), 1e-9);
        assertEquals(0.2, geoloc.getDouble("longitude"), 1e-9);
        // The altitude is the hall row's 3, and the bearing is expected as 0.
        assertEquals(3, geoloc.getDouble("altitude"), 0);
        assertEquals(0, geoloc.getDouble("bearing"), 0);

        // A 1 m limit puts the 2 m distance out of range, so the same position is now cancelled.
        db.execSQL("UPDATE geolocation_settings SET share_location_minimal_distance = 1");
        assertEquals("cancelled", share(new MapPosition("level0", 500, 400)));
        // level1 has no hall, floorplan or lattice rows, so it is cancelled as well.
        assertEquals("cancelled", share(new MapPosition("level1", 500, 400)));
    }

    private String share(MapPosition position) {
        final StringBuilder result = new StringBuilder();
        new TelmenoSharedLocation(position).share(context, new ShareRequestAggregate() {
            @Override
            public ShareRequestAggregate putArg(String key, String value) {
                result.append(key).append('=').append(value);
                return this;
            }

            @Override
            public void send() {
                result.insert(0, "sent ");
            }

            @Override
            public void cancel() {
                result.append("cancelled");
            }
        });
        return result.toString();
    }
}
