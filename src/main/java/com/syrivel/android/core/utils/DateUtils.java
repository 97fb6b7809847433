package com.syrivel.android.core.utils;

import android.content.Context;

import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date with abbreviated weekday and month and the year, in the user's locale
     * (e.g. "Tue, Dec 17, 2024").
     */
    public static String formatShortDayShortMonthYear(Context context, Date date) {
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY
                        | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH
                        | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
    }
}
