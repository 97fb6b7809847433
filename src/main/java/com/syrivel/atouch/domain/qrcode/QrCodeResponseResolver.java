package com.syrivel.atouch.domain.qrcode;

import android.content.Context;

import com.syrivel.android.gui.qrcode.QRCodeState;

/**
 * Handles the codes the scanner screen reads: the screen asks each resolver whether a code is its
 * own (validatesConditions) and hands it to the first that says yes (resolve).
 */
public abstract class QrCodeResponseResolver {

    protected final boolean vibrateOnScan;
    protected final boolean beepOnScan;
    protected final Context context;

    /**
     * The two flags tell the scanner screen how to signal a code this resolver takes.
     */
    public QrCodeResponseResolver(boolean vibrateOnScan, boolean beepOnScan, Context context) {
        this.vibrateOnScan = vibrateOnScan;
        this.beepOnScan = beepOnScan;
        this.context = context;
    }

    public abstract boolean validatesConditions(String codeScanned);

    public abstract QRCodeState resolve(String codeScanned);
}
