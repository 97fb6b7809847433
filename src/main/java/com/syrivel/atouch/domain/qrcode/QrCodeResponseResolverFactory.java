package com.syrivel.atouch.domain.qrcode;

import android.content.Context;

/**
 * Builds the resolver of one kind of code for the scanner screen.
 */
public interface QrCodeResponseResolverFactory {

    QrCodeResponseResolver createQrCodeResponseStrategy(Context context);
}
