/*
 * Turns the scan web service's JSON answer into a ScanHistory and refuses any answer whose status
 * is not ok; parse is the only entry point and the class holds no state.
 */
package com.syrivel.android.qrcode.scantouserdata.parser;

import com.syrivel.domain.entity.userdata.ScanHistory;
import com.syrivel.domain.entity.userdata.TargetType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Reads the scan web service's answer: {"status":"ok","scan":{"type":1,"info":"...",
 * "otherInfo":"...","rawScan":"...","targetType":"...","targetId":42}} for a known code, or
 * {"status":"error","message":"..."}. The scan is dated now.
 */
public final class ScanHistoryParser {

    private ScanHistoryParser() {
    }

    public static ScanHistory parse(String response) throws JSONException {
        JSONObject answer = new JSONObject(response);
        // A missing status is refused too. The exception text uses the message, or the whole
        // response when there is none, so {"status":"error"} gives scan refused:
        // {"status":"error"}.
        if (!"ok".equals(answer.optString("status"))) {
            throw new JSONException("scan refused: " + answer.optString("message", response));
        }
        JSONObject scan = answer.getJSONObject("scan");
        return new ScanHistory(new Date(), scan.optInt("type"), optString(scan, "info"),
                optString(scan, "otherInfo"), optString(scan, "rawScan"),
                new TargetType(scan.getString("targetType")), Integer.valueOf(scan.getInt("targetId")));
    }

    /**
     * isNull is true both for an absent name and for JSON null, so either case yields null instead
     * of an exception.
     */
    private static String optString(JSONObject object, String name) throws JSONException {
        return object.isNull(name) ? null : object.getString(name);
    }
}
