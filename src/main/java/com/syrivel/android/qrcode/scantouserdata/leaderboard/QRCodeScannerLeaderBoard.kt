/*
 * Routes scanned QR codes that match a regex from string resources to the leader-board reader.
 * validatesConditions decides whether this resolver applies, and resolve hands the code to a new
 * reader and always reports ready.
 */
package com.syrivel.android.qrcode.scantouserdata.leaderboard

import android.content.Context
import android.text.TextUtils
import com.syrivel.android.gui.qrcode.QRCodeState
import com.syrivel.android.qrcode.scantouserdata.R
import com.syrivel.atouch.domain.qrcode.QrCodeResponseResolver

class QRCodeScannerLeaderBoard(context: Context) : QrCodeResponseResolver(true, true, context) {
    private val validationRegex: String


    init {
        validationRegex = context.getString(R.string.qr_code_leader_board_validation_regex)
    }

    override fun validatesConditions(qrCode: String): Boolean {
        // An empty regex resource makes this return false for every code.
        return !TextUtils.isEmpty(validationRegex) && qrCode.matches(validationRegex.toRegex())
    }

    override fun resolve(qrCode: String): QRCodeState {
        QRCodeScannerLeaderBoardReader(context).onQRCodeScanned(qrCode)
        return QRCodeState.STATE_READY
    }
}
