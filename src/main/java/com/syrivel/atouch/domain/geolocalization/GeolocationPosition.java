package com.syrivel.atouch.domain.geolocalization;

import com.syrivel.domain.Constants;

/**
 * A user position on a floorplan, in pixels.
 */
public interface GeolocationPosition {
    /**
     * No position: no floorplan, at 0, 0, without bearing.
     */
    GeolocationPosition NULL = new GeolocationPosition() {
        @Override
        public String getFloorplan() {
            return Constants.EMPTY_STRING;
        }

        @Override
        public float getX() {
            return 0;
        }

        @Override
        public float getY() {
            return 0;
        }

        @Override
        public float getAccuracy() {
            return 0;
        }

        @Override
        public void applyBearing(BearingStrategy strategy) {
            strategy.noBearingAvailable();
        }
    };

    String getFloorplan();

    float getX();

    float getY();

    float getAccuracy();

    /**
     * Calls strategy.rotate with the bearing, or strategy.noBearingAvailable when there is none.
     */
    void applyBearing(BearingStrategy strategy);

    interface BearingStrategy {
        void rotate(float rotation);

        void noBearingAvailable();
    }
}
