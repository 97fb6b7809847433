package com.syrivel.domain.entity.userdata;

import java.util.Date;

/**
 * A scan of one of the show's own QR codes (leaderboard): only its target and the scan time.
 */
public class QrScanHistory extends ScanHistory {

    public QrScanHistory() {
    }

    public QrScanHistory(Date date, String targetType, Integer targetId) {
        super(date, 0, null, null, null, new TargetType(targetType), targetId);
    }
}
