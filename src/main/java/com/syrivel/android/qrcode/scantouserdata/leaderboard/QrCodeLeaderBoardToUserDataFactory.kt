package com.syrivel.android.qrcode.scantouserdata.leaderboard

import android.content.Context
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolverFactory

class QrCodeLeaderBoardToUserDataFactory : QrCodeResponseResolverFactory {
    override
    /**
     * Each call builds a new resolver, which reads the validation regex from resources at that
     * point.
     */
    fun createQrCodeResponseStrategy(context: Context): QrCodeResponseResolver {
        return com.syrivel.android.qrcode.scantouserdata.leaderboard.QRCodeScannerLeaderBoard(context)
    }
}
