package com.syrivel.beacon.common.data;

import android.content.Context;

/**
 * Looks a beacon notification up and hands it to the strategy.
 */
public interface BeaconNotificationDataProvider {
    void retrieveNotification(int id, NotificationFinderStrategy strategy, Context context);
}
