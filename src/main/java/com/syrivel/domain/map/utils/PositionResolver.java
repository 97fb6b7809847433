package com.syrivel.domain.map.utils;

import com.syrivel.domain.map.coordinate.MapPosition;

public interface PositionResolver {
    /**
     * Distance in map pixels from position to the nearest lattice point of its floorplan;
     * Float.MAX_VALUE when the floorplan has none.
     */
    float distanceFromClosestLatticePoint(MapPosition position);
}
