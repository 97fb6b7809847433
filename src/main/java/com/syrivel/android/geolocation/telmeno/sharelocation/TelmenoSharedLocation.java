/*
 * Converts a position on an indoor floorplan into a GPS fix and shares it through a
 * ShareRequestAggregate, or cancels the request. share first turns the position into latitude and
 * longitude using the floorplan's configuration. It then checks, in meters, that the position lies
 * within a distance threshold of a lattice point. Only when both steps succeed is the fix
 * serialized as JSON and sent; a missing configuration or a distant position leads to cancel.
 */
package com.syrivel.android.geolocation.telmeno.sharelocation;

import android.content.Context;

import com.syrivel.android.core.service.DatabaseService;
import com.syrivel.android.geolocation.telmeno.R;
import com.syrivel.android.geolocation.telmeno.configuration.ConfigurationProviderFactory;
import com.syrivel.android.geolocation.telmeno.configuration.TelmeNoHallConfiguration;
import com.syrivel.atouch.domain.geolocalization.GPSLocation;
import com.syrivel.atouch.domain.geolocalization.peoplefinder.ShareRequestAggregate;
import com.syrivel.atouch.domain.geolocalization.peoplefinder.SharedUserLocation;
import com.syrivel.atouch.infrastructure.map.mapprovider.MapSizeFactory;
import com.syrivel.domain.map.coordinate.MapPosition;
import com.syrivel.domain.map.utils.MapPositionResolver;
import com.syrivel.domain.map.utils.PositionResolver;
import com.syrivel.domain.map.utils.Rect;
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory;

import org.json.simple.JSONObject;

public class TelmenoSharedLocation implements SharedUserLocation {

    /**
     * Floorplan position captured at construction; share reads it on every call.
     */
    private MapPosition position;

    public TelmenoSharedLocation(MapPosition position) {
        this.position = position;
    }

    /**
     * Returns GPSLocation.NULL when no configuration matches the floorplan name, which makes share
     * cancel.
     */
    private GPSLocation resolveGpsLocationFromPosition(Context context, MapPosition position) {
        TelmeNoHallConfiguration configuration = ConfigurationProviderFactory.newConfigurationProvider(context)
                .resolveConfigurationFromFloorplan(position.getFloorplanName());
        GPSLocation location = GPSLocation.NULL;
        if (configuration != null) {
            Rect rect = MapSizeFactory.newProvider(context).getFloorplanRect(position.getFloorplanName());

            double latX = configuration.getLatX();
            double latY = configuration.getLatY();
            double lonX = configuration.getLonX();
            double lonY = configuration.getLonY();

            double offsetX = configuration.getOffsetX();
            double offsetY = configuration.getOffsetY();

            // These ratios of displayed floorplan size to original image size bring the position
            // back into original image pixels; a 2000-wide rect over a 1000-wide image gives zoomW
            // 2, so an x of 600 becomes posX 300.
            double zoomW = rect.width()  / configuration.getOriginalImageWidth();
            double zoomH = rect.height() / configuration.getOriginalImageHeight();

            double posX = position.getX() / zoomW;
            double posY = position.getY() / zoomH;

            double altitude  = configuration.getAltitude();
            // Bearing and accuracy are fixed at zero; only altitude comes from the configuration.
            double bearing   = 0.0f;
            double accuracy  = 0.0f;
            // Inverts the mapping posX = latX*lat + lonX*lon + offsetX and posY = latY*lat +
            // lonY*lon + offsetY: longitude comes from eliminating latitude between the two
            // equations, then latitude is solved back from the first one.
            double longitude = ((latX * posY) - (latY * posX) + offsetX * latY - offsetY * latX) / (lonY * latX - latY * lonX);
            double latitude  = (posX - (longitude * lonX) - offsetX) / latX;

            location = GPSLocation.newGPSLocation(accuracy, latitude, altitude, longitude, bearing);
        }

        return location;
    }

    private static boolean isNotCloseToLatticePoint(Context context, GPSLocation location, MapPosition position) {
        return !isCloseToLatticePoint(context, location, position);
    }


    /**
     * The configuration is looked up by the altitude that resolveGpsLocationFromPosition copied
     * from the floorplan configuration; when no configuration matches that altitude the result is
     * false.
     */
    private static boolean isCloseToLatticePoint(Context context, GPSLocation location, MapPosition position) {
        PositionResolver positionResolver = new MapPositionResolver(context);
        TelmeNoHallConfiguration config = ConfigurationProviderFactory.newConfigurationProvider(context)
                .resolveConfigurationFromAltitude(location.getAltitude());
        boolean isOnLattice = false;

        if (config != null) {
            float proportion = MapSizeFactory.newProvider(context).getFloorplanRect(position.getFloorplanName()).width() / (float) config.getOriginalImageWidth();
            // The distance is measured in displayed pixels, scaled to original image pixels, then
            // to meters; for example 30 displayed pixels at proportion 2 and 5 pixels per meter
            // give 3 meters, which passes a threshold of 5.
            float distanceFromClosest = positionResolver.distanceFromClosestLatticePoint(position);
            float distFromNearestPoint = distanceFromClosest / proportion;
            float distInMeters = distFromNearestPoint / (float) config.getPixelsPerMeter();
            isOnLattice = distInMeters <= getMaxDistanceFromDB(context);
        }

        return isOnLattice;
    }

    /**
     * The threshold in meters is read from the database when it is loaded, otherwise taken from
     * the bundled integer resource.
     */
    private static float getMaxDistanceFromDB(Context context) {
        return DatabaseService.databaseIsLoaded(context) ?
                SQLiteQueryFactory.buildShowDataQuery(context, R.string.sql_req_select_share_location_minimal_distance).execForInt() :
                context.getResources().getInteger(R.integer.telmeno_max_distance_from_lattice_point);
    }


    @Override
    public void share(Context context, ShareRequestAggregate aggregate) {
        GPSLocation location = resolveGpsLocationFromPosition(context, position);
        // Sharing goes ahead only for a resolved location that is close to a lattice point, since
        // negating isNotCloseToLatticePoint reduces to isCloseToLatticePoint.
        if (!location.equals(GPSLocation.NULL) && !isNotCloseToLatticePoint(context, location, position)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("latitude", location.getLatitude());
            jsonObject.put("accuracy", location.getAccuracy());
            jsonObject.put("altitude", location.getAltitude());
            jsonObject.put("bearing", location.getBearing());
            jsonObject.put("longitude", location.getLongitude());

            // The whole fix travels as one JSON string under the "geoloc" argument.
            aggregate.putArg("geoloc", jsonObject.toJSONString()).send();

        } else {
            aggregate.cancel();
        }
    }
}
