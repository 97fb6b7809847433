/*
 * Handles a scanned code end to end: it asks the ScanInfoDataRequest to resolve the code and
 * receives the parsed ScanHistory as its listener. It then stores the scan as user data. When the
 * lookup finds a matching record, that record gets a new date; when the lookup fails, the scan is
 * inserted. In both cases a smart action is broadcast for the stored record's id.
 */
package com.syrivel.android.qrcode.scantouserdata.bridge;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syrivel.android.qrcode.scantouserdata.R;
import com.syrivel.android.qrcode.scantouserdata.service.ScanInfoDataRequest;
import com.syrivel.atouch.domain.login.LoginDataProvider;
import com.syrivel.atouch.infrastructure.android.preference.DataProviderFactory;
import com.syrivel.domain.entity.userdata.IUserDataEntity;
import com.syrivel.domain.entity.userdata.ScanHistory;
import com.syrivel.domain.entity.userdata.UserDataFactory;
import com.syrivel.domain.entity.userdata.annotation.DataField;
import com.syrivel.infrastructure.android.dataprovider.UserDataProvider;
import com.syrivel.infrastructure.android.dataprovider.query.UserDataQuery;
import com.syrivel.infrastructure.android.intent.NavigationIntentFactory;

import java.util.Date;

class QRCodeScannerReader implements ScanInfoDataRequest.ScanUserDataRequestListener {

    private final Context context;
    private final ScanInfoDataRequest service;

    public QRCodeScannerReader(Context context, ScanInfoDataRequest scanner) {
        this.context = context;
        this.service = scanner;
    }

    public void onQRCodeScanned(String codeScanned) {
        LoginDataProvider loginDataProvider = new DataProviderFactory().newLoginDataProvider(context);
        // Exhibitors are blocked from scanning only when the allowRepScanning resource is false;
        // every other case reaches the request.
        boolean isForbiddenBehaviour = !context.getResources().getBoolean(R.bool.allowRepScanning);
        if (loginDataProvider.isLoggedUserAnExhibitor() && isForbiddenBehaviour) {
            Toast.makeText(context, R.string.scan_not_permitted_message, Toast.LENGTH_LONG).show();
        } else {
            service.request(codeScanned, this);
        }
    }

    @Override
    public void onError() {
        Toast.makeText(context, R.string.error_scan_cannot_be_completed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(ScanHistory scanData) {
        // Looks up a stored ScanHistory whose type, info fields, raw scan and target all equal the
        // new scan's, so a scan with identical data matches the earlier record.
        UserDataQuery.newQuery(context).forClass(scanData.getClassType())
                .andGroupName(scanData.getGroupType())
                .filter(DataField.ColumnType.PARAM_INT, scanData.getType())
                .filter(DataField.ColumnType.PARAM_STRING_1, scanData.getInfo())
                .filter(DataField.ColumnType.PARAM_STRING_2, scanData.getOtherInfo())
                .filter(DataField.ColumnType.PARAM_STRING_3, scanData.getRawScan())
                .filter(DataField.ColumnType.TARGET_TYPE, scanData.getTargetType().getValue())
                .filter(DataField.ColumnType.TARGET_ID, scanData.getTargetId().intValue())
                .execute(createUserDataResultStrategy(scanData), createUserDataFactory());
    }

    /**
     * Converts the id to the user data uid and appends it to the configured smart action after a
     * slash, so an action "a" and uid "7" give "a/7".
     */
    void executeSmartActionForUserDataID(String userDataID) {
        String userDataUid = UserDataProvider.dataIDFromSherpaKey(context, userDataID).toString();
        String smartaction = context.getString(R.string.after_scan_smart_action).concat("/" + userDataUid);
        Intent smartActionIntent = NavigationIntentFactory.newSmartActionIntent(smartaction, context);
        context.sendBroadcast(smartActionIntent);
    }

    private UserDataProvider.ResultStrategy<ScanHistory> createUserDataResultStrategy(final ScanHistory newData) {
        return new UserDataProvider.ResultStrategy<ScanHistory>() {
            @Override
            public void onSuccess(ScanHistory updatedData) {
                // The matched record's date is refreshed to now before it is saved back.
                updatedData.setDate(new Date());
                UserDataProvider.update(context, updatedData);
                executeSmartActionForUserDataID(updatedData.getId());
            }

            @Override
            public void onFail() {
                // When the lookup fails the new scan is inserted, and the uid returned by insert
                // drives the smart action.
                String userDataUid = UserDataProvider.insert(context, newData);
                executeSmartActionForUserDataID(userDataUid);

            }
        };
    }

    /**
     * Lets the query build ScanHistory instances for the rows it reads.
     */
    private static UserDataFactory createUserDataFactory() {
        return new UserDataFactory() {
            @Override
            public IUserDataEntity create() {
                return new ScanHistory();
            }
        };
    }
}
