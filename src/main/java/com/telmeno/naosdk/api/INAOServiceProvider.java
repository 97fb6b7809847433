package com.telmeno.naosdk.api;

import android.content.Context;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import java.util.ArrayList;

/**
 * What a NAOServiceHandle delegates to. start, stop, setPowerMode and the synchronizations are
 * called only once a NaoContext is running.
 */
public interface INAOServiceProvider {
    String getApiKey();

    TPOWERMODE getPowerMode();

    void setPowerMode(TPOWERMODE powerMode);

    void notifyError(NAOERRORCODE errorCode, String text);

    Context getApplicationContext();

    void start();

    void stop();

    void synchronizeData(NAOSyncListener listener);

    void synchronizeData(NAOSyncListener listener, Boolean forceSync);

    void synchronizeData(NAOSyncListener listener, ArrayList<String> usersIDs);
}
