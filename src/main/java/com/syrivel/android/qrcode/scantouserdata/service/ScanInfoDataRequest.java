package com.syrivel.android.qrcode.scantouserdata.service;

import com.syrivel.domain.entity.userdata.ScanHistory;

/**
 * Looks a scanned code up and reports the scan it stands for, or an error, to the listener.
 */
public interface ScanInfoDataRequest {

    void request(String codeScanned, ScanUserDataRequestListener listener);

    interface ScanUserDataRequestListener {

        void onResponse(ScanHistory scanData);

        void onError();
    }
}
