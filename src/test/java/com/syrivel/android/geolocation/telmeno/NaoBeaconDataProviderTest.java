/*
 * Checks NaoBeaconDataProvider against rows inserted into the beacon_notification table of the
 * show database. A lookup by id passes the matching notification to the strategy, and a lookup by
 * zone passes that zone's enabled rows. The strategy only collects what it is given, so counts in
 * found add up across the calls. The test also shows the defaults used for a null action and for
 * null or unreadable dates.
 */
package com.syrivel.android.geolocation.telmeno;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.beacon.common.beacon.BeaconNotification;
import com.syrivel.beacon.common.data.NotificationFinderStrategy;
import com.syrivel.testing.ShowDatabaseFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NaoBeaconDataProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<BeaconNotification> found = new ArrayList<>();
    /**
     * Collects each notification the provider hands over, in the order received.
     */
    private final NotificationFinderStrategy strategy = new NotificationFinderStrategy() {
        @Override
        public void processNotification(BeaconNotification notification) {
            found.add(notification);
        }
    };

    @Test
    public void findsNotificationsByIdAndByZone() {
        SQLiteDatabase db = ShowDatabaseFixture.create(context);
        insert(db, 1, "zone-a", "Welcome", "open/1", "2024-03-01 09:00:00", "2024-03-03 18:00:00", 1);
        // Row 2 has no action, no start and an unparsable end, to show the default used for each.
        insert(db, 2, "zone-a", "Coffee", null, null, "bad date", 1);
        // Row 3 is disabled, so the zone lookup skips it.
        insert(db, 3, "zone-a", "Hidden", null, null, null, 0);
        insert(db, 4, "zone-b", "Other", null, null, null, 1);

        // Only row 1 matches; its end 2024-03-03 18:00 is compared with GregorianCalendar, where
        // month index 2 is March.
        new NaoBeaconDataProvider().retrieveNotification(1, strategy, context);
        assertEquals(1, found.size());
        BeaconNotification first = found.get(0);
        assertEquals("Welcome", first.getMessage());
        assertEquals("open/1", first.getAction());
        assertEquals(new java.util.GregorianCalendar(2024, 2, 3, 18, 0).getTime(), first.getEndTime());

        NaoBeaconDataProvider.findEnabledNotificationFor("zone-a", strategy, context);
        // Rows 1 and 2 are enabled and in zone-a, taking the list from 1 to 3; row 3 is disabled
        // and row 4 is in another zone.
        assertEquals(3, found.size());
        BeaconNotification second = found.get(2);
        assertEquals(2, second.getId());
        // A null action becomes the empty string, a null start becomes time 0, and an unreadable
        // end becomes Long.MAX_VALUE.
        assertEquals("", second.getAction());
        assertEquals(0L, second.getStartTime().getTime());
        assertEquals(Long.MAX_VALUE, second.getEndTime().getTime());

        // An unknown id and an unknown zone pass nothing, so the count stays at 3.
        new NaoBeaconDataProvider().retrieveNotification(99, strategy, context);
        NaoBeaconDataProvider.findEnabledNotificationFor("zone-c", strategy, context);
        assertEquals(3, found.size());
    }

    private static void insert(SQLiteDatabase db, int id, String zone, String message, String action,
                               String start, String end, int enabled) {
        db.execSQL("INSERT INTO beacon_notification (id, foreign_id, message, action, start_time, end_time, enabled)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, zone, message, action, start, end, enabled});
    }
}
