package com.syrivel.android.geolocation.telmeno;

import android.app.Application;

import com.syrivel.android.geolocation.telmeno.service.TelmeNoNaoClient;

/**
 * The app: starts the NAO services as it starts.
 */
public class TelmeNoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The client keeps itself alive through the activity callbacks it registers on this app.
        new TelmeNoNaoClient(this);
    }
}
