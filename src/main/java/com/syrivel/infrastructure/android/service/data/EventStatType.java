package com.syrivel.infrastructure.android.service.data;

/**
 * Kinds of statistic events.
 */
public enum EventStatType {
    USER_LOCATION_CHANGED,
    USER_LOCATION_UPDATED
}
