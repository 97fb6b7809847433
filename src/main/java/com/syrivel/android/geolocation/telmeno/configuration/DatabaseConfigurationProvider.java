/*
 * Loads hall configuration from the local database: the mapping of one floor, chosen by altitude
 * or by floorplan name, and the API key. Both resolve methods run a query named by a string
 * resource, bind one parameter, and map the current row through a TelmeNoHallConfigurationBuilder
 * using the same column names. They differ only in the query and parameter, so a column added to
 * one mapping has to be added to the other. The context given at construction is used for every
 * query.
 */
package com.syrivel.android.geolocation.telmeno.configuration;

import android.content.Context;
import android.database.Cursor;

import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.infrastructure.android.db.SQLiteQuery;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

class DatabaseConfigurationProvider implements TelmeNoConfigurationProvider {
    /**
     * These names must match the columns returned by the configuration queries; getColumnIndex is
     * called with them for every read.
     */
    private static final String FLOORPLAN_NAME_COLUMN = "floorplan_name";
    private static final String PIXEL_PER_METER_COLUMN = "pixels_per_meter";
    private static final String CLOCKWISE_ROTATION_DEGREES = "clockwise_rotation_degrees";
    private static final String ALTITUDE_COLUMN = "altitude";
    private static final String LAT_X_COLUMN = "lat_x";
    private static final String LAT_Y_COLUMN = "lat_y";
    private static final String LON_X_COLUMN = "lon_x";
    private static final String LON_Y_COLUMN = "lon_y";
    private static final String OFFSET_X_COLUMN = "offset_x";
    private static final String OFFSET_Y_COLUMN = "offset_y";
    private static final String IMAGE_WIDTH_COLUMN = "image_width";
    private static final String IMAGE_HEIGHT_COLUMN = "image_height";
    private Context context;

    DatabaseConfigurationProvider(Context context) {
        this.context = context;
    }

    @Override
    public TelmeNoHallConfiguration resolveConfigurationFromAltitude(Double altitude) {
        return SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_pole_star_config)
                .addParam(":altitude", altitude.doubleValue())
                .applyTemplate(
                        new SQLiteQuery.SqliteTemplate<TelmeNoHallConfiguration>() {
                            @Override
                            public TelmeNoHallConfiguration execute(Cursor cursor) throws Exception {
                                // A fresh builder per execution, so no values carry over between
                                // lookups.
                                TelmeNoHallConfigurationBuilder builder = new TelmeNoHallConfigurationBuilder();

                                // Image width and height and pixels per meter read here are what
                                // the position converters use for scaling and accuracy in pixels;
                                // the lat/lon coefficients and offsets form the affine transform
                                // to floorplan pixels.
                                builder.setFloorplanName(cursor.getString(cursor.getColumnIndex(FLOORPLAN_NAME_COLUMN)))
                                        .setAltitude(cursor.getDouble(cursor.getColumnIndex(ALTITUDE_COLUMN)))
                                        .setLatX(cursor.getDouble(cursor.getColumnIndex(LAT_X_COLUMN)))
                                        .setLatY(cursor.getDouble(cursor.getColumnIndex(LAT_Y_COLUMN)))
                                        .setLonX(cursor.getDouble(cursor.getColumnIndex(LON_X_COLUMN)))
                                        .setLonY(cursor.getDouble(cursor.getColumnIndex(LON_Y_COLUMN)))
                                        .setOffsetX(cursor.getDouble(cursor.getColumnIndex(OFFSET_X_COLUMN)))
                                        .setOffsetY(cursor.getDouble(cursor.getColumnIndex(OFFSET_Y_COLUMN)))
                                        .setOriginalImageHeight(cursor.getDouble(cursor.getColumnIndex(IMAGE_HEIGHT_COLUMN)))
                                        .setOriginalImageWidth(cursor.getDouble(cursor.getColumnIndex(IMAGE_WIDTH_COLUMN)))
                                        .setPixelsPerMeter(cursor.getDouble(cursor.getColumnIndex(PIXEL_PER_METER_COLUMN)))
                                        .setBearingClockwiseRotation(cursor.getDouble(cursor.getColumnIndex(CLOCKWISE_ROTATION_DEGREES)));
                                // Only the current row is read, so if the query returns several
                                // floors for an altitude the first positioned row wins.
                                return builder.build();
                            }
                        }, null
                );

    }

    @Override
    public TelmeNoHallConfiguration resolveConfigurationFromFloorplan(String floorplanId) {
        return SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_telmeno_config_floorplan)
                .addStringParam(":floorplan", floorplanId)
                .applyTemplate(
                        new SQLiteQuery.SqliteTemplate<TelmeNoHallConfiguration>() {
                            @Override
                            public TelmeNoHallConfiguration execute(Cursor cursor) throws Exception {
                                TelmeNoHallConfigurationBuilder builder = new TelmeNoHallConfigurationBuilder();

                                // Same column-to-builder mapping as
                                // resolveConfigurationFromAltitude; keep the two in step.
                                builder.setFloorplanName(cursor.getString(cursor.getColumnIndex(FLOORPLAN_NAME_COLUMN)))
                                        .setAltitude(cursor.getDouble(cursor.getColumnIndex(ALTITUDE_COLUMN)))
                                        .setLatX(cursor.getDouble(cursor.getColumnIndex(LAT_X_COLUMN)))
                                        .setLatY(cursor.getDouble(cursor.getColumnIndex(LAT_Y_COLUMN)))
                                        .setLonX(cursor.getDouble(cursor.getColumnIndex(LON_X_COLUMN)))
                                        .setLonY(cursor.getDouble(cursor.getColumnIndex(LON_Y_COLUMN)))
                                        .setOffsetX(cursor.getDouble(cursor.getColumnIndex(OFFSET_X_COLUMN)))
                                        .setOffsetY(cursor.getDouble(cursor.getColumnIndex(OFFSET_Y_COLUMN)))
                                        .setOriginalImageHeight(cursor.getDouble(cursor.getColumnIndex(IMAGE_HEIGHT_COLUMN)))
                                        .setOriginalImageWidth(cursor.getDouble(cursor.getColumnIndex(IMAGE_WIDTH_COLUMN)))
                                        .setPixelsPerMeter(cursor.getDouble(cursor.getColumnIndex(PIXEL_PER_METER_COLUMN)))
                                        .setBearingClockwiseRotation(cursor.getDouble(cursor.getColumnIndex(CLOCKWISE_ROTATION_DEGREES)));
                                return builder.build();
                            }
                        }, null
                );
    }

    @Override
    public String resolveAPIKey() {
        // The API key comes back as a single string from its own query, with "" passed to
        // execForString.
        return SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_get_telmeno_api_key).execForString("");
    }
}
