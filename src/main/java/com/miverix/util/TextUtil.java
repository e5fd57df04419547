/*
 * Formats timestamps for display and parses HTML into Spanned text across API levels.
 */
package com.miverix.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextUtil {


    //获得显示时间戳的字符串
    public static String getDateTimeStr(long ts) {
        // Uses the default locale, the default time zone and the default date and time styles.
        return SimpleDateFormat.getDateTimeInstance().format(new Date(ts));
    }

    public static Spanned fromHtml(String strHtml) {
        // From API 24 the flag form is used, and FROM_HTML_MODE_LEGACY keeps the spacing of the
        // one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(strHtml);
    }

}
