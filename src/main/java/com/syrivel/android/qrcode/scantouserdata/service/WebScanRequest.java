/*
 * Resolves a scanned code through an HTTP web service and reports the parsed ScanHistory, or an
 * error, to the listener given to request. The response string arrives in onNext through an
 * auto-unsubscribing subscriber wrapping this object.
 */
package com.syrivel.android.qrcode.scantouserdata.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.syrivel.android.common.http.HttpUtil;
import com.syrivel.android.common.http.URLEncoder;
import com.syrivel.android.common.rx.AutoUnsubscribableSubscriber;
import com.syrivel.android.common.rx.SimpleSubscriber;
import com.syrivel.android.core.service.user.authentication.LoginService;
import com.syrivel.android.qrcode.scantouserdata.R;
import com.syrivel.android.qrcode.scantouserdata.parser.ScanHistoryParser;

class WebScanRequest extends SimpleSubscriber<String> implements ScanInfoDataRequest {

    private Context context;
    /**
     * Set by request before the HTTP call starts; a later request replaces it, so onNext reports
     * to the most recently given listener.
     */
    private ScanUserDataRequestListener listener;

    public WebScanRequest(Context context) {
        this.context = context;
    }

    @Override
    public void onNext(String response) {
        try {
            listener.onResponse(ScanHistoryParser.parse(response));
        } catch (Exception exception) {
            listener.onError();
            Log.e(getClass().getName(), exception.getMessage());
        }
    }

    private String createUrlForQrCode(String codeScanned) {
        Resources resources = context.getResources();
        String userId = LoginService.getLoggedUserId(context);
        String showCode = resources.getString(R.string.show_code);
        // Format arguments are filled in order: show code, logged user id, then the UTF-8 encoded
        // scan.
        return String.format(resources.getString(R.string.scan_webservice), showCode, userId, URLEncoder.utf8Encode(codeScanned));
    }

    @Override
    public void request(String codeScanned, ScanUserDataRequestListener listener) {
        this.listener = listener;
        HttpUtil.newAndroidAsyncHttpStream(createUrlForQrCode(codeScanned)).subscribe(new AutoUnsubscribableSubscriber(this));
    }
}
