package com.miverix.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows a problem report and sends it through the system's share (ACTION_SEND) chooser. The
 * report comes in the extra "TRACE": from run_send_log_activity, or from a crash handler that
 * starts this activity by the action of the string resource SendActivityAction.
 */
public class Send_Log_Activity extends Activity {

    public static final String EXTRA_TRACE = "TRACE";
    /** The report keeps at most this many of the latest log characters. */
    private static final int MAX_LOG_CHARS = 100000;

    /**
     * Starts this activity with a report made of the reason, the app and device details and this
     * process's log, read now, since the caller may end the process right after.
     */
    public static void run_send_log_activity(Activity activity, String reason) {
        Intent intent = new Intent(activity, Send_Log_Activity.class);
        intent.putExtra(EXTRA_TRACE, buildReport(activity, reason));
        activity.startActivity(intent);
    }

    private static String buildReport(Context context, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("Reason : ").append(reason).append("\n");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("Package : ").append(info.packageName).append("\n");
            sb.append("Version : ").append(info.versionName).append("\n");
        } catch (Exception e) {
            sb.append("Package : ").append(context.getPackageName()).append("\n");
        }
        sb.append("Android API: ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("Debug state: ").append(DebugUtil.isDebugBuild()).append("\n\n");
        sb.append(readLog());
        return sb.toString();
    }

    /**
     * This app's log lines (the system shows an app only its own), the latest MAX_LOG_CHARS.
     */
    private static String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append("\n");
                    if (log.length() > 2 * MAX_LOG_CHARS) {
                        log.delete(0, log.length() - MAX_LOG_CHARS);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return "Log unavailable: " + e + "\n";
        }
        if (log.length() > MAX_LOG_CHARS) {
            log.delete(0, log.length() - MAX_LOG_CHARS);
        }
        return log.toString();
    }

    private String mReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReport = getIntent().getStringExtra(EXTRA_TRACE);
        if (mReport == null) {
            mReport = buildReport(this, "no report given");
        }
        final CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        new AlertDialog.Builder(this)
                .setTitle(appName)
                .setMessage(mReport)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport(appName + " log");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void sendReport(String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mReport);
        try {
            startActivity(Intent.createChooser(sendIntent, subject));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
