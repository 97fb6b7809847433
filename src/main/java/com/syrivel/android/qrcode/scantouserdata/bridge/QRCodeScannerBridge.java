/*
 * Accepts scanned QR codes that fully match a regex from resources and hands each accepted code to
 * a new QRCodeScannerReader.
 */
package com.syrivel.android.qrcode.scantouserdata.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.syrivel.android.gui.qrcode.QRCodeState;
import com.syrivel.android.qrcode.scantouserdata.R;
import com.syrivel.android.qrcode.scantouserdata.service.ScanInfoDataRequest;
import com.syrivel.android.qrcode.scantouserdata.service.ScanInfoRequestFactory;
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver;

class QRCodeScannerBridge extends QrCodeResponseResolver {

    private String validationRegex;

    QRCodeScannerBridge(Context context) {
        super(true, true, context);
        validationRegex = context.getString(R.string.qr_code_validation_regex);
    }

    @Override
    public boolean validatesConditions(String codeScanned) {
        // An empty or null regex rejects every code, and String.matches requires the whole code to
        // match rather than a substring.
        return !TextUtils.isEmpty(validationRegex) && codeScanned.matches(validationRegex);
    }

    @Override
    public QRCodeState resolve(String codeScanned) {
        ScanInfoDataRequest dataRequest = ScanInfoRequestFactory.newScanInfoRequest(context);
        QRCodeScannerReader scannerReader = new QRCodeScannerReader(context, dataRequest);
        // The reader reports its outcome through its own callbacks, so resolve returns
        // WAITING_PROCESS without waiting for it.
        scannerReader.onQRCodeScanned(codeScanned);
        return QRCodeState.WAITING_PROCESS;
    }
}
