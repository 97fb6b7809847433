package com.syrivel.atouch.domain.qrcode;

import android.content.Context;

import com.syrivel.android.gui.qrcode.QRCodeState;

/**
 * Handles the codes the scanner screen reads: the screen asks each resolver whether a code is its
 * own (validatesConditions) and hands it to the first that says yes (resolve).
 */
public abstract class QrCodeResponseResolver {

    protected final Context context;

    /**
     * The two flags are not kept: nothing here vibrates or beeps on a scan.
     */
    public QrCodeResponseResolver(boolean vibrateOnScan, boolean beepOnScan, Context context) {
        this.context = context;
    }

    public abstract boolean validatesConditions(String codeScanned);

    public abstract QRCodeState resolve(String codeScanned);
}
