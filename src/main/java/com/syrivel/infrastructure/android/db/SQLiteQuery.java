package com.syrivel.infrastructure.android.db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SQL statement on a database file. Its ":name" placeholders are bound as real parameters
 * (long, double or text) from the values added under those names.
 */
public class SQLiteQuery {
    private static final String TAG = SQLiteQuery.class.getSimpleName();
    private static final Pattern PLACEHOLDER = Pattern.compile(":\\w+");

    /**
     * Reads a result; the cursor is on a row when execute is called.
     */
    public interface SqliteTemplate<T> {
        T execute(Cursor cursor) throws Exception;
    }

    private final File databaseFile;
    private final String sql;
    private final Map<String, Object> params = new HashMap<>();

    SQLiteQuery(File databaseFile, String sql) {
        this.databaseFile = databaseFile;
        this.sql = sql;
    }

    public SQLiteQuery addParam(String name, int value) {
        params.put(name, (long) value);
        return this;
    }

    public SQLiteQuery addParam(String name, double value) {
        params.put(name, value);
        return this;
    }

    public SQLiteQuery addStringParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * Runs the template on the first row. Returns defaultValue when there is no row or when the
     * query or the template fails.
     */
    public <T> T applyTemplate(SqliteTemplate<T> template, T defaultValue) {
        Cursor cursor = null;
        try {
            cursor = execForCursor();
            if (cursor.moveToFirst()) {
                return template.execute(cursor);
            }
        } catch (Exception e) {
            Log.w(TAG, "query failed: " + sql, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    /**
     * The first column of the first row, or defaultValue when there is none or it is NULL.
     */
    public String execForString(final String defaultValue) {
        return applyTemplate(new SqliteTemplate<String>() {
            @Override
            public String execute(Cursor cursor) {
                return cursor.isNull(0) ? defaultValue : cursor.getString(0);
            }
        }, defaultValue);
    }

    /**
     * The first column of the first row as an int, 0 when there is none.
     */
    public int execForInt() {
        return applyTemplate(new SqliteTemplate<Integer>() {
            @Override
            public Integer execute(Cursor cursor) {
                return cursor.getInt(0);
            }
        }, 0);
    }

    /**
     * Opens the database read-only and runs the query. Closing the returned cursor closes the
     * database.
     */
    public Cursor execForCursor() {
        final List<Object> args = new ArrayList<>();
        final String boundSql = numberPlaceholders(args);
        final SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor cursor = database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, android.database.sqlite.SQLiteQuery query) {
                    for (int i = 0; i < args.size(); i++) {
                        Object value = args.get(i);
                        if (value == null) {
                            query.bindNull(i + 1);
                        } else if (value instanceof Long) {
                            query.bindLong(i + 1, (Long) value);
                        } else if (value instanceof Double) {
                            query.bindDouble(i + 1, (Double) value);
                        } else {
                            query.bindString(i + 1, (String) value);
                        }
                    }
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, boundSql, null, null);
            return new CursorWrapper(cursor) {
                @Override
                public void close() {
                    super.close();
                    database.close();
                }
            };
        } catch (RuntimeException e) {
            database.close();
            throw e;
        }
    }

    /**
     * Rewrites each ":name" as "?N", N being the name's rank among the distinct names, and puts
     * the values in that order into args.
     */
    private String numberPlaceholders(List<Object> args) {
        List<String> names = new ArrayList<>();
        StringBuffer out = new StringBuffer();
        Matcher matcher = PLACEHOLDER.matcher(sql);
        while (matcher.find()) {
            String name = matcher.group();
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException("no value for " + name + " in " + sql);
            }
            if (!names.contains(name)) {
                names.add(name);
                args.add(params.get(name));
            }
            matcher.appendReplacement(out, "?" + (names.indexOf(name) + 1));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
