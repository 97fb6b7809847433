/*
 * Gives map code floorplan sizes by running the show database's floorplan size query for the given
 * name.
 */
package com.syrivel.atouch.infrastructure.map.mapprovider;

import android.content.Context;
import android.database.Cursor;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.domain.map.utils.Rect;
import com.syrivel.infrastructure.android.db.SQLiteQuery;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

public final class MapSizeFactory {
    private MapSizeFactory() {
    }

    /**
     * A provider reading floorplan sizes from the show database.
     */
    public static MapAreaSizeProvider newProvider(final Context context) {
        return new MapAreaSizeProvider() {
            @Override
            public Rect getFloorplanRect(String floorplanName) {
                // The all-zero Rect passed to applyTemplate is the empty result the interface
                // promises for an unknown floorplan.
                return SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_floorplan_size)
                        .addStringParam(":floorplan", floorplanName)
                        .applyTemplate(new SQLiteQuery.SqliteTemplate<Rect>() {
                            @Override
                            public Rect execute(Cursor cursor) {
                                // Column 0 is the width and column 1 the height, placed as right
                                // and bottom from the origin: a row 1200, 800 gives width 1200 and
                                // height 800.
                                return new Rect(0, 0, cursor.getFloat(0), cursor.getFloat(1));
                            }
                        }, new Rect(0, 0, 0, 0));
            }
        };
    }
}
