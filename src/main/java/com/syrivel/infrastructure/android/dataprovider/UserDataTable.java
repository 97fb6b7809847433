/*
 * Maps user data entities to rows of one SQLite table by reflection: fields carrying DataField are
 * collected along the class chain, written into ContentValues by the runtime type of their value,
 * and read back from a cursor by their declared field type. Every read or write starts with open,
 * which makes sure the table exists, and the caller closes the database it got. The unique key
 * column ties a stored row back to the entity's id.
 */
package com.syrivel.infrastructure.android.dataprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrivel.domain.entity.userdata.IUserDataEntity;
import com.syrivel.domain.entity.userdata.TargetType;
import com.syrivel.domain.entity.userdata.annotation.DataField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The table of the user's own data, in the app's database userdata.db: one row per entry, with its
 * key, class and group, and a column per DataField.ColumnType. Dates are kept as epoch
 * milliseconds.
 */
public final class UserDataTable {

    private static final String DATABASE_NAME = "userdata.db";
    public static final String TABLE = "user_data";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "data_key";
    public static final String COLUMN_CLASS_TYPE = "class_type";
    public static final String COLUMN_GROUP_NAME = "group_name";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, and the UNIQUE NOT NULL key
     * makes an insert with a key already stored fail.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_KEY + " TEXT NOT NULL UNIQUE, "
            + COLUMN_CLASS_TYPE + " TEXT NOT NULL, "
            + COLUMN_GROUP_NAME + " TEXT, "
            + "date INTEGER, param_int INTEGER, param_string_1 TEXT, param_string_2 TEXT, "
            + "param_string_3 TEXT, target_type TEXT, target_id INTEGER)";

    private UserDataTable() {
    }

    /**
     * Opens the user data database, creating its table the first time. The caller closes it.
     */
    public static SQLiteDatabase open(Context context) {
        // MODE_PRIVATE limits the database file to this app.
        SQLiteDatabase database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // The IF NOT EXISTS statement does nothing on a table that is already there, so it runs on
        // every open; a change to CREATE_TABLE therefore never reaches a database created earlier.
        database.execSQL(CREATE_TABLE);
        return database;
    }

    static ContentValues toValues(IUserDataEntity entity) {
        ContentValues values = new ContentValues();
        // Class and group come from the entity's getters, not from annotated fields, so they are
        // written for every entity.
        values.put(COLUMN_CLASS_TYPE, entity.getClassType());
        values.put(COLUMN_GROUP_NAME, entity.getGroupType());
        try {
            for (Field field : dataFields(entity.getClass())) {
                String column = field.getAnnotation(DataField.class).value().getColumnName();
                Object value = field.get(entity);
                // A null field becomes SQL NULL, which is what the query's IS NULL condition
                // matches.
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Date) {
                    // Stored as epoch milliseconds, for example a Date 1.5 s after the epoch
                    // becomes 1500; fill rebuilds the Date from that number.
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof TargetType) {
                    // Stored as its getValue text; fill rebuilds it from the stored text with the
                    // TargetType constructor.
                    values.put(column, ((TargetType) value).getValue());
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else {
                    // Any other type is kept as its toString text, and fill sets it back as a
                    // String.
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, so insert, update and query callers fail without handling a
            // checked exception.
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Sets the entity's key and data fields from the cursor's current row.
     */
    public static void fill(IUserDataEntity entity, Cursor cursor) {
        // The entity's id is set from the text key, not from the numeric id column, matching
        // insert, which sets the key as the id.
        entity.setId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_KEY)));
        try {
            for (Field field : dataFields(entity.getClass())) {
                // A data field whose column is missing from the cursor throws
                // IllegalArgumentException, so the cursor needs every data column, as SELECT *
                // gives.
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(DataField.class).value().getColumnName());
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    // A primitive field keeps its current value on NULL, since Field.set cannot
                    // put null into a primitive.
                    if (!type.isPrimitive()) {
                        field.set(entity, null);
                    }
                } else if (type == Date.class) {
                    field.set(entity, new Date(cursor.getLong(index)));
                } else if (type == TargetType.class) {
                    field.set(entity, new TargetType(cursor.getString(index)));
                } else if (type == int.class || type == Integer.class) {
                    // int and Integer fields both read through getInt, and the value is boxed for
                    // Field.set.
                    field.set(entity, cursor.getInt(index));
                } else {
                    field.set(entity, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> dataFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Walks up to Object, so inherited data fields are included, the subclass's own fields
        // coming first.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.isAnnotationPresent(DataField.class)) {
                    // Needed so that private annotated fields can be read and written through
                    // Field.get and Field.set.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
