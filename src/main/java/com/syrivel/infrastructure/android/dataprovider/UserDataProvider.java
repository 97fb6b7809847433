package com.syrivel.infrastructure.android.dataprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.domain.entity.userdata.IUserDataEntity;

import java.util.UUID;

/**
 * Stores the user's own data entries (see UserDataTable). An entry is known outside by its key;
 * its data id is the row number smart actions name.
 */
public final class UserDataProvider {

    /**
     * What a query does with the entry it found (onSuccess) or when it found none (onFail).
     */
    public interface ResultStrategy<T extends IUserDataEntity> {

        void onSuccess(T entity);

        void onFail();
    }

    private UserDataProvider() {
    }

    /**
     * Stores a new entry under a new key, sets that key as the entity's id and returns it.
     */
    public static String insert(Context context, IUserDataEntity entity) {
        String key = UUID.randomUUID().toString();
        ContentValues values = UserDataTable.toValues(entity);
        values.put(UserDataTable.COLUMN_KEY, key);
        SQLiteDatabase database = UserDataTable.open(context);
        try {
            database.insertOrThrow(UserDataTable.TABLE, null, values);
        } finally {
            database.close();
        }
        entity.setId(key);
        return key;
    }

    /**
     * Writes the entity's values over the entry with its key.
     */
    public static void update(Context context, IUserDataEntity entity) {
        SQLiteDatabase database = UserDataTable.open(context);
        try {
            database.update(UserDataTable.TABLE, UserDataTable.toValues(entity),
                    UserDataTable.COLUMN_KEY + " = ?", new String[]{entity.getId()});
        } finally {
            database.close();
        }
    }

    /**
     * The data id of the entry with this key, or null when there is none.
     */
    public static Long dataIDFromSherpaKey(Context context, String key) {
        SQLiteDatabase database = UserDataTable.open(context);
        try {
            Cursor cursor = database.rawQuery("SELECT " + UserDataTable.COLUMN_ID + " FROM " + UserDataTable.TABLE
                    + " WHERE " + UserDataTable.COLUMN_KEY + " = ?", new String[]{key});
            try {
                return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
    }
}
