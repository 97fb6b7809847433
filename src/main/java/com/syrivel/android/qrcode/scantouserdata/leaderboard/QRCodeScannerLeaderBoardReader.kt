/*
 * Looks up a scanned QR code in local SQLite data, records a scan history entry for the matched
 * target and broadcasts that row's smart action intent. onQRCodeScanned drives the flow: it checks
 * whether an exhibitor may scan, runs the query, then calls onResponse, which queries user data
 * for the target and inserts the new history entry through the result strategy. Blocked scans and
 * codes with no match end with a long toast.
 */
package com.syrivel.android.qrcode.scantouserdata.leaderboard

import android.content.Context
import android.widget.Toast
import com.syrivel.android.qrcode.scantouserdata.R
import com.syrivel.atouch.infrastructure.android.preference.DataProviderFactory
import com.syrivel.domain.entity.userdata.QrScanHistory
import com.syrivel.domain.entity.userdata.UserDataFactory
import com.syrivel.domain.entity.userdata.annotation.DataField
import com.syrivel.infrastructure.android.dataprovider.UserDataProvider
import com.syrivel.infrastructure.android.dataprovider.query.UserDataQuery
import com.syrivel.infrastructure.android.db.SQLiteQueryFactory
import com.syrivel.infrastructure.android.intent.NavigationIntentFactory
import java.util.Date

class QRCodeScannerLeaderBoardReader (private val context: Context) {

    fun onQRCodeScanned(qrCode: String) {
        val dataProvider = DataProviderFactory().newLoginDataProvider(context)
        val resources = context.resources

        // Exhibitors may only scan when rep scanning is allowed
        if (dataProvider.isLoggedUserAnExhibitor && !resources.getBoolean(R.bool.allowRepScanning)) {
            Toast.makeText(context, R.string.scan_not_permitted_message, Toast.LENGTH_LONG).show()
            return
        }

        // The scanned text is bound as the :qrc_data parameter of the SQL held in the
        // scan_qr_code_select string resource.
        val query = SQLiteQueryFactory.buildShowDataQuery(context, R.string.scan_qr_code_select)
                .addStringParam(":qrc_data", qrCode)

        val cursor = query.execForCursor()

        // Closed on every way out, which also closes the database it holds.
        cursor.use {
            // Only the first matching row is used; an empty result goes to onError.
            if (cursor.moveToFirst()) {
                val userId = cursor.getString(cursor.getColumnIndex("targetid"))
                val smartAction = cursor.getString(cursor.getColumnIndex("smartaction_after_scan"))

                // targetid is read as text and parsed with Integer.valueOf, so a null or
                // non-numeric value throws here before anything is stored.
                this.onResponse(QrScanHistory(Date(), "qr_code", Integer.valueOf(userId)))

                // The smart action text from the same row becomes an intent that is broadcast once
                // onResponse has returned.
                val newActivityIntent = NavigationIntentFactory.newSmartActionIntent(smartAction, context)
                context.sendBroadcast(newActivityIntent)
            } else {
                onError()
            }
        }
    }

    /**
     * Filters user data by the entry's class, group, target type and target id. Whatever the query
     * yields, the strategy inserts the new entry.
     */
    private fun onResponse(data: QrScanHistory) {
        UserDataQuery.newQuery(context)
                .forClass(data.classType)
                .andGroupName(data.groupType)
                .filter(DataField.ColumnType.TARGET_TYPE, data.targetType.value)
                .filter(DataField.ColumnType.TARGET_ID, data.targetId!!.toInt())
                .execute(createUserDataResultStrategy(data), createUserDataFactory())
    }

    // The scan history entry is inserted whether or not a matching entry already exists
    private fun createUserDataResultStrategy(newData: QrScanHistory): UserDataProvider.ResultStrategy<QrScanHistory> {
        return object : UserDataProvider.ResultStrategy<QrScanHistory> {
            override fun onSuccess(entity: QrScanHistory) {
                UserDataProvider.insert(context, newData)
            }

            override fun onFail() {
                UserDataProvider.insert(context, newData)
            }
        }
    }

    /**
     * Gives the query a way to create blank QrScanHistory instances.
     */
    private fun createUserDataFactory(): UserDataFactory<QrScanHistory> {
        return object : UserDataFactory<QrScanHistory> {
            override fun create(): QrScanHistory {
                return QrScanHistory()
            }
        }
    }

    private fun onError() {
        Toast.makeText(context, R.string.error_scan_cannot_be_completed, Toast.LENGTH_LONG).show()
    }
}
