package com.telmeno.naosdk.api.external;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.telmeno.helpers.notifications.NotificationHelper;

/**
 * This abstract class is used to be implemented at the level of the app to provide the
 * code to execute when waking up on sites that match certain geofences.
 *
 */

public abstract class NAOWakeUpNotifier {


    /**
     * Must be set with setContext before wakeUpNotification runs, since the channel and builder
     * use it.
     */
    private Context context;


    /**
     * The only required callback. The other hooks do nothing unless overridden.
     */
    public abstract void onEnterBeaconArea();

    public void onExitGPSArea() {}

    public void onEnterGPSArea() {}
    /**
     * Builds a notification with only its channel and a system small icon set. Override to give it
     * content.
     */
    public Notification wakeUpNotification() {

        String channelId = "my_service";
        String channelName = "My Background Service";
        NotificationHelper.createNotificationChannel(context, channelId, channelName);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);

        return notificationBuilder.build();
    }

    public void onExitBeaconArea() {}

    public void setContext(Context context) { this.context = context; }

    public Context getContext() { return context; }



    public void onExitCoverage() {}
}
