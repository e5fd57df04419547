/*
 * Initialises tracking when the application is created. handleUncaughtException reports the
 * exception, then builds a plain-text crash report with package, installer, device and the full
 * cause chain. It hands the report to an activity and ends the process.
 */
package com.miverix.ga_tracking;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.miverix.ExApp;
import com.miverix.debug.DebugUtil;
import com.miverix.tracking.TU;

public class USendLogApp extends ExApp {

    @Override
    public void onCreate() {
        super.onCreate();
        TU.init(this);
    }


    /**
     * Appends the throwable's description and every stack frame, then recurses into the cause. A
     * chain of three throwables gives three sections, and each cause is preceded by a "Caused by"
     * line. The buffer it was given is returned.
     */
    private StringBuffer addExeption(StringBuffer pSb, Throwable pE) {
        StackTraceElement[] list = pE.getStackTrace();
        StringBuffer sb = pSb;
        String mess = pE.toString() + ":" + pE.getMessage();
        sb.append("\nException");
        sb.append(mess);
        sb.append("\n\n");
        for (StackTraceElement se : list) {
            sb.append(se.toString());
            sb.append("\n");
        }
        // recursive dump
        if (pE.getCause() !=null){
            appendParam(pSb, "Caused by\n", pE.getCause().toString() );
            addExeption(sb, pE.getCause());
        }
        return pSb;
    }

    private StringBuffer appendParam(StringBuffer pSb, String pName, String pValue) {
        pSb.append(pName); pSb.append(pValue); pSb.append("\n");
        return pSb;
    }

    /**
     * The exception is reported before the report is built. The process exits right after the
     * activity start is requested, so nothing after this call runs.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        StringBuffer sb = new StringBuffer();

        TU.sendException(e);

        try {
            // If the package lookup fails, only the package and version lines are lost and the
            // report carries on.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appendParam(sb, "Package : ", info.packageName);
            appendParam(sb, "Version : ", info.versionName);
        } catch (PackageManager.NameNotFoundException nf) {
            sb.append("GetPackageManager error, skipping package info\n");
        }
        appendParam(sb, "Installer : ", getPackageManager().getInstallerPackageName(getPackageName()));
        sb.append("\n");

        appendParam(sb, "Android API:", Integer.toString(Build.VERSION.SDK_INT));
        sb.append("\n");
        appendParam(sb, "Device:", Build.MANUFACTURER + " " + Build.MODEL);
        appendParam(sb, "Device:", Build.FINGERPRINT);
        appendParam(sb, "Debug state: ", "" + DebugUtil.isDebugBuild());

        addExeption(sb, e);

        // The activity is found by an action string from resources. It needs a new task because it
        // is started from the application context, not from an activity. The report travels in the
        // "TRACE" extra.
        Intent intent = new Intent();
        intent.setAction(getString(com.miverix.common1.R.string.SendActivityAction));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TRACE", sb.toString());
        startActivity(intent);
        System.exit(1);
    }
}
