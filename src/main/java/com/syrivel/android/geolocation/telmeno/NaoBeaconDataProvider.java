/*
 * Reads beacon notifications from local SQL queries, whose text is held in string resources, and
 * hands each mapped row to a NotificationFinderStrategy. Lookups by foreign id and by numeric id
 * share buildBeaconNotificationFromCursor, so both produce notifications with the same defaults
 * for missing columns. Results are pushed to the strategy rather than returned.
 */
package com.syrivel.android.geolocation.telmeno;

import android.content.Context;
import android.database.Cursor;

import com.syrivel.beacon.common.beacon.BeaconNotification;
import com.syrivel.beacon.common.data.BeaconNotificationDataProvider;
import com.syrivel.beacon.common.data.NotificationFinderStrategy;
import com.syrivel.domain.Constants;
import com.syrivel.infrastructure.android.db.SQLiteQuery;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;
import com.syrivel.infrastructure.android.db.SQLiteQueryUtils;

import java.util.Date;

public class NaoBeaconDataProvider implements BeaconNotificationDataProvider {
    /**
     * Missing action or message become empty strings; a missing start time becomes the epoch and a
     * missing end time becomes Long.MAX_VALUE, so an undated notification is treated as
     * open-ended.
     */
    private static BeaconNotification buildBeaconNotificationFromCursor(Cursor cursor) {
        int id = SQLiteQueryUtils.getInt(cursor, "id");
        String action = SQLiteQueryUtils.getString(cursor, "action", Constants.EMPTY_STRING);
        String message = SQLiteQueryUtils.getString(cursor, "message", Constants.EMPTY_STRING);
        Date startTime = SQLiteQueryUtils.parseDateTime(cursor, "start_time", new Date(0));
        Date endTime = SQLiteQueryUtils.parseDateTime(cursor, "end_time", new Date(Long.MAX_VALUE));

        return new BeaconNotification(id, -1, message, action, Constants.EMPTY_STRING, startTime, endTime);
    }

    public static void findEnabledNotificationFor(String foreignId, final NotificationFinderStrategy strategy, Context context) {
        SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_notification_by_foreign_id)
                .addStringParam(":foreign_id", foreignId)
                .applyTemplate(new SQLiteQuery.SqliteTemplate<Void>() {
                                   @Override
                                   public Void execute(Cursor cursor) throws Exception {
                                       // The do-while handles the row the cursor is already on
                                       // before advancing, so it expects execute to be called with
                                       // the cursor on the first row; a plain while(moveToNext)
                                       // would skip that row.
                                       do {
                                           BeaconNotification notification = buildBeaconNotificationFromCursor(cursor);
                                           // The strategy is called once per matching row, in
                                           // cursor order.
                                           strategy.processNotification(notification);
                                       } while(cursor.moveToNext());

                                       return null;
                                   }

                               }, null
                );
    }

    @Override
    public void retrieveNotification(int id, final NotificationFinderStrategy strategy, Context context) {
        SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_notification_by_id)
                .addParam(":id", id)
                .applyTemplate(new SQLiteQuery.SqliteTemplate<Void>() {
                                   @Override
                                   public Void execute(Cursor cursor) throws Exception {
                                       // Only the row at the cursor's current position is mapped;
                                       // any further rows are ignored.
                                       BeaconNotification notification = buildBeaconNotificationFromCursor(cursor);
                                       strategy.processNotification(notification);
                                       return null;
                                   }

                               }, null
                );
    }
}
