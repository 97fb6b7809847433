package com.syrivel.android.core.service;

import android.content.Context;

import java.io.File;

/**
 * The show database: the file the show's content server delivers into the app's databases.
 */
public final class DatabaseService {
    private static final String SHOW_DATABASE_NAME = "show.db";

    private DatabaseService() {
    }

    public static File getShowDatabaseFile(Context context) {
        return context.getDatabasePath(SHOW_DATABASE_NAME);
    }

    /**
     * True when the show database file is there.
     */
    public static boolean databaseIsLoaded(Context context) {
        return getShowDatabaseFile(context).isFile();
    }
}
