/*
 * Reports an exception and then shows it to the user. Release builds send it through CrUtil and
 * debug builds print the stack trace. Then an alert with the error title and the HTML-formatted
 * message resource msgId appears.
 */
package com.lanvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.miverix.crash.CrUtil;
import com.miverix.debug.DebugUtil;
import com.lanvobex.take5.AppResources;

public final class ErrorDialogUtil {
    public static void showError(Activity activity, Exception e, int msgId) {
        if (!DebugUtil.isDebugBuild()) {
            CrUtil.sendCrash(e);
        }
        else {
            e.printStackTrace();
        }
        AlertDialog dlgAlert = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(AppResources.Strings.str_error_happens)
                .setMessage(Html.fromHtml(activity.getString(msgId))).create();
        dlgAlert.show();
        // Looked up only after show(), once the dialog's views exist, so links in the HTML message
        // become clickable.
        TextView textView = (TextView) dlgAlert.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
