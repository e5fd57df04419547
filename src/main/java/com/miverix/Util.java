/*
 * Static helpers that split a Uri array into fixed-size chunks, read the installed version code,
 * and force a locale. The locale helpers share one private preferences file: setAppLocale stores a
 * name, then initLocale reads it and, when present, applies it through setContextLocale.
 */
package com.miverix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.miverix.debug.DebugUtil;

import java.util.Locale;

public class Util {
    public static final String FORCED_LOCALE = "FORCED_LOCALE";


    public static final String LOCALE_NAME = "LOCALE_NAME";

    public static Uri[][] divideArray(Uri[] source, int chunksize) {

        // Row count is the ceiling, e.g. 5 Uris with chunksize 2 gives 3 rows; each row has
        // chunksize slots, so the last row here holds one Uri and one null.
        Uri[][] ret = new Uri[(int) Math.ceil(source.length / (double) chunksize)][chunksize];

        int start = 0;

        for (int i = 0; i < ret.length; i++) {
            // The final short chunk copies only the remaining elements, keeping arraycopy within
            // bounds.
            if (start + chunksize > source.length) {
                System.arraycopy(source, start, ret[i], 0, source.length - start);
            } else {
                System.arraycopy(source, start, ret[i], 0, chunksize);
            }
            start += chunksize;
        }

        return ret;
    }

    public static int getAppVersion(Context context) {
        int appVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (Exception e) {
            if (DebugUtil.isDebugBuild()) {
                e.printStackTrace();
            }
        }
        return appVersion;
    }

    public static void initLocale(Context base) {
        SharedPreferences prefs = base.getSharedPreferences(FORCED_LOCALE, Context.MODE_PRIVATE);
        String localeName = prefs.getString(LOCALE_NAME, null);
        // Null means no locale was stored, so the configuration stays unchanged.
        if (localeName != null) {
            setContextLocale(base, localeName);
        }
    }

    public static void setAppLocale(Application app, String localeName) {
        if (app != null) {
            SharedPreferences prefs = app.getSharedPreferences(FORCED_LOCALE, Context.MODE_PRIVATE);
            prefs.edit().putString(LOCALE_NAME, localeName).apply();
        }
    }

    public static void setContextLocale(Context context, String localeName) {
        Resources resources = context.getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // The name is lowercased and used as the language only.
        final Locale locale = new Locale(localeName.toLowerCase());
        // Also changes the process-wide default locale, not just this context.
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(locale);
        }
        // Pushes the edited configuration back so later resource lookups use the new locale.
        resources.updateConfiguration(conf, dm);

    }
}
