package com.syrivel.atouch.infrastructure.android.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.infrastructure.android.service.data.EventStatType;

/**
 * Stores statistic events in the app's own database, where they wait to be uploaded.
 */
public final class StatisticSender {
    private static final String DATABASE_NAME = "statistics.db";

    private StatisticSender() {
    }

    /**
     * Stores one event of the given type with its data and the current time.
     */
    public static void sendFromCurrentPage(Context context, EventStatType type, String data) {
        SQLiteDatabase database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS event_stat (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " type TEXT NOT NULL, data TEXT, created_at INTEGER NOT NULL)");
            ContentValues values = new ContentValues();
            values.put("type", type.name());
            values.put("data", data);
            values.put("created_at", System.currentTimeMillis());
            database.insertOrThrow("event_stat", null, values);
        } finally {
            database.close();
        }
    }
}
