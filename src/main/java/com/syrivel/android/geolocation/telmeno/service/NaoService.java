package com.syrivel.android.geolocation.telmeno.service;

import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * The app's NAO service, started by the handles of NaoAbstractClient.
 */
public class NaoService extends NaoServiceManager {
}
