/*
 * Pairs the show database file from DatabaseService with SQL text read from a string resource;
 * values for its placeholders are added to the returned query afterwards.
 */
package com.syrivel.infrastructure.android.db;

import android.content.Context;

import com.syrivel.android.core.service.DatabaseService;

/**
 * Builds queries on the show database from SQL string resources.
 */
public final class SQLiteQueryFactory {
    private SQLiteQueryFactory() {
    }

    public static SQLiteQuery buildShowDataQuery(Context context, int sqlResId) {
        return new SQLiteQuery(DatabaseService.getShowDatabaseFile(context), context.getString(sqlResId));
    }

    /**
     * The query gets no values, so its SQL must hold no ":name" placeholder or running it fails.
     */
    public static SQLiteQuery buildShowDataQueryWithNoParameter(Context context, int sqlResId) {
        return buildShowDataQuery(context, sqlResId);
    }
}
