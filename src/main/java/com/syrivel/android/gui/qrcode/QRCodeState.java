package com.syrivel.android.gui.qrcode;

/**
 * What the scanner screen does after a resolver handled a code: scan again at once, or wait for
 * the resolver's result to arrive.
 */
public enum QRCodeState {
    STATE_READY,
    WAITING_PROCESS
}
