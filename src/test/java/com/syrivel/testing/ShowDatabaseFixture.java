/*
 * Recreates a test's show database file from the db/show_schema.sql classpath resource and returns
 * an open connection for seeding. create deletes any earlier file, drops comment lines, splits the
 * rest on semicolons and runs each non-blank statement in order.
 */
package com.syrivel.testing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the show database of a test from the schema shipped with the main code.
 */
public final class ShowDatabaseFixture {
    private ShowDatabaseFixture() {
    }

    /**
     * Creates an empty ctx.getDatabasePath("show.db") from db/show_schema.sql and returns it open
     * for inserts.
     */
    public static SQLiteDatabase create(Context ctx) {
        File file = ctx.getDatabasePath("show.db");
        // Deleting first gives each call an empty database even if an earlier test left one;
        // mkdirs covers a database folder that does not exist yet.
        ctx.deleteDatabase("show.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        StringBuilder sql = new StringBuilder();
        for (String line : readSchema().split("\n")) {
            // Only whole lines starting with -- are dropped; a -- comment after code on the same
            // line is kept.
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        // The split is purely textual, so the schema must not hold ';' inside a statement, such as
        // in a string or a trigger body.
        for (String statement : sql.toString().split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        // The caller owns the returned connection and closes it when done seeding.
        return db;
    }

    private static String readSchema() {
        try (InputStream in = ShowDatabaseFixture.class.getClassLoader().getResourceAsStream("db/show_schema.sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("db/show_schema.sql unreadable", e);
        }
    }
}
