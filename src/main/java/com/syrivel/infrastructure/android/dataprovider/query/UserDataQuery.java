/*
 * Builds a SELECT on the user data table from chained calls, each one adding one SQL condition
 * and, for a non-null value, one positional argument; execute joins the conditions with AND, runs
 * the query, fills one entity and reports the result. The builder keeps its lists after execute,
 * so a second call runs the same conditions again.
 */
package com.syrivel.infrastructure.android.dataprovider.query;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syrivel.domain.entity.userdata.IUserDataEntity;
import com.syrivel.domain.entity.userdata.UserDataFactory;
import com.syrivel.domain.entity.userdata.annotation.DataField;
import com.syrivel.infrastructure.android.dataprovider.UserDataProvider;
import com.syrivel.infrastructure.android.dataprovider.UserDataTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the first stored entry matching every condition given (a null value matches an empty
 * column) and hands it to a result strategy.
 */
public class UserDataQuery {

    private final Context context;
    /**
     * Each "?" in conditions matches the argument at the same rank in arguments, which is why
     * where adds to both lists in the same call.
     */
    private final List<String> conditions = new ArrayList<String>();
    private final List<String> arguments = new ArrayList<String>();

    private UserDataQuery(Context context) {
        this.context = context;
    }

    public static UserDataQuery newQuery(Context context) {
        return new UserDataQuery(context);
    }

    public UserDataQuery forClass(String classType) {
        return where(UserDataTable.COLUMN_CLASS_TYPE, classType);
    }

    public UserDataQuery andGroupName(String groupName) {
        return where(UserDataTable.COLUMN_GROUP_NAME, groupName);
    }

    /**
     * The int is passed as its decimal text, for example 7 as "7"; against an INTEGER column,
     * SQLite's numeric affinity lets it compare equal to a stored 7.
     */
    public UserDataQuery filter(DataField.ColumnType column, int value) {
        return where(column.getColumnName(), String.valueOf(value));
    }

    public UserDataQuery filter(DataField.ColumnType column, String value) {
        return where(column.getColumnName(), value);
    }

    private UserDataQuery where(String column, String value) {
        // A null value becomes IS NULL because "= NULL" is never true in SQL, and no argument is
        // added, so the placeholders stay aligned with their arguments.
        if (value == null) {
            conditions.add(column + " IS NULL");
        } else {
            conditions.add(column + " = ?");
            arguments.add(value);
        }
        return this;
    }

    /**
     * Calls the strategy's onSuccess with the first matching entry (made by the factory), or its
     * onFail when none matches. The database is closed before the strategy runs.
     */
    public <T extends IUserDataEntity> void execute(UserDataProvider.ResultStrategy<T> strategy, UserDataFactory<T> factory) {
        // Stays null unless a row is found, which decides between onSuccess and onFail.
        T entity = null;
        String sql = "SELECT * FROM " + UserDataTable.TABLE
                + (conditions.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", conditions))
                + " ORDER BY " + UserDataTable.COLUMN_ID + " LIMIT 1";
        SQLiteDatabase database = UserDataTable.open(context);
        try {
            Cursor cursor = database.rawQuery(sql, arguments.toArray(new String[0]));
            try {
                if (cursor.moveToFirst()) {
                    // The factory is called only when a row exists.
                    entity = factory.create();
                    UserDataTable.fill(entity, cursor);
                }
            } finally {
                cursor.close();
            }
        } finally {
            database.close();
        }
        // An exception from fill propagates before either strategy method is called.
        if (entity != null) {
            strategy.onSuccess(entity);
        } else {
            strategy.onFail();
        }
    }
}
