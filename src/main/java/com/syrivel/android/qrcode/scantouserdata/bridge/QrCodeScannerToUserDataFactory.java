package com.syrivel.android.qrcode.scantouserdata.bridge;

import android.content.Context;

import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver;
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolverFactory;

/**
 * Gives the scanner screen the resolver that looks scanned codes up on the scan web service and
 * keeps them as scan history.
 */
public class QrCodeScannerToUserDataFactory implements QrCodeResponseResolverFactory {

    @Override
    public QrCodeResponseResolver createQrCodeResponseStrategy(Context context) {
        return new QRCodeScannerBridge(context);
    }
}
