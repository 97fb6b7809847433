package com.syrivel.infrastructure.android.db;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads columns by name from the current row of a cursor.
 */
public final class SQLiteQueryUtils {
    /**
     * Format of the show database's date-time columns, in the show's local time.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SQLiteQueryUtils() {
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The column's text, or defaultValue when the column is absent or NULL.
     */
    public static String getString(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    /**
     * The column's date-time, or defaultValue when it is absent, NULL or not in the format.
     */
    public static Date parseDateTime(Cursor cursor, String column, Date defaultValue) {
        String text = getString(cursor, column, null);
        if (text == null) {
            return defaultValue;
        }
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return defaultValue;
        }
    }
}
