package com.syrivel.atouch.infrastructure.map.mapprovider;

import com.syrivel.domain.map.utils.Rect;

/**
 * Sizes of the floorplans as the map draws them.
 */
public interface MapAreaSizeProvider {
    /**
     * The floorplan's area in map pixels, from 0, 0; an empty Rect for an unknown floorplan.
     */
    Rect getFloorplanRect(String floorplanName);
}
