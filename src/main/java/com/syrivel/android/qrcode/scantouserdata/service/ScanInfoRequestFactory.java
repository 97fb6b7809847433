package com.syrivel.android.qrcode.scantouserdata.service;

import android.content.Context;

/**
 * Scan lookups go to the show's scan web service.
 */
public final class ScanInfoRequestFactory {

    private ScanInfoRequestFactory() {
    }

    public static ScanInfoDataRequest newScanInfoRequest(Context context) {
        return new WebScanRequest(context);
    }
}
