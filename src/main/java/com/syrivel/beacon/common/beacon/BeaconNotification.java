package com.syrivel.beacon.common.beacon;

import java.util.Date;

/**
 * A notification to show near a beacon, valid from startTime to endTime. The beacon id and title
 * the provider passes are not kept: nothing reads them.
 */
public class BeaconNotification {
    private final int id;
    private final String message;
    private final String action;
    private final Date startTime;
    private final Date endTime;

    public BeaconNotification(int id, int beaconId, String message, String action, String title, Date startTime, Date endTime) {
        this.id = id;
        this.message = message;
        this.action = action;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
