/*
 * Returns a new QRCodeScannerLeaderBoard, built with the given context, each time a response
 * strategy is requested.
 */
package com.syrivel.android.qrcode.scantouserdata.leaderboard

import android.content.Context
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolverFactory

class QrCodeLeaderBoardToUserDataFactory : QrCodeResponseResolverFactory {
    override fun createQrCodeResponseStrategy(context: Context): QrCodeResponseResolver {
        return QRCodeScannerLeaderBoard(context)
    }
}
