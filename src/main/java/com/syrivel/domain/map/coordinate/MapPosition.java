/*
 * Immutable point on a named floorplan; MapPositionResolver passes its name and coordinates as
 * query parameters for the lattice search.
 */
package com.syrivel.domain.map.coordinate;

/**
 * A point on a floorplan, in map pixels.
 */
public class MapPosition {
    private final String floorplanName;
    private final float x;
    private final float y;

    public MapPosition(String floorplanName, float x, float y) {
        this.floorplanName = floorplanName;
        this.x = x;
        this.y = y;
    }

    public String getFloorplanName() {
        return floorplanName;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
