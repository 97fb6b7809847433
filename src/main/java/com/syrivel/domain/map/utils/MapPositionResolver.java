/*
 * Answers distance questions for a map position with the show database's closest lattice point
 * query, keeping only the context needed to open that database.
 */
package com.syrivel.domain.map.utils;

import android.content.Context;
import android.database.Cursor;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.domain.map.coordinate.MapPosition;
import com.syrivel.infrastructure.android.db.SQLiteQuery;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

/**
 * Finds lattice points in the show database.
 */
public class MapPositionResolver implements PositionResolver {
    private final Context context;

    public MapPositionResolver(Context context) {
        this.context = context;
    }

    @Override
    public float distanceFromClosestLatticePoint(MapPosition position) {
        return SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_closest_lattice_point_square_distance)
                .addParam(":x", position.getX())
                .addParam(":y", position.getY())
                .addStringParam(":floorplan", position.getFloorplanName())
                .applyTemplate(new SQLiteQuery.SqliteTemplate<Float>() {
                    @Override
                    public Float execute(Cursor cursor) {
                        // The query gives the squared distance, so the root is taken here: 25
                        // becomes 5. A null value, as for a floorplan without points, maps to
                        // Float.MAX_VALUE, the same as the fallback passed to applyTemplate.
                        return cursor.isNull(0) ? Float.MAX_VALUE : (float) Math.sqrt(cursor.getDouble(0));
                    }
                }, Float.MAX_VALUE);
    }
}
