/*
 * Recolours a Snackbar's message text to match the theme attribute SnackbarTextColor.
 * getSnackbarColor reads the attribute from the context's theme, fixSnackbarColor applies it to
 * the view with id snackbar_text, and fixColorAndShow does both and then shows the Snackbar.
 */
package com.miverix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.Snackbar;
import android.widget.TextView;

import com.miverix.common1.R;

/**
 * 常用:SnackBar相关的一些辅助方法
 */

public class SnackbarUtil {

    //除了修正色,还带show
    public static void fixColorAndShow(Context context, Snackbar snackbar) {
        fixSnackbarColor(context, snackbar).show();
    }

    //修正SnackBar上的字色,使其同style的SnackbarTextColor设置一致
    public static Snackbar fixSnackbarColor(Context context, Snackbar snackbar) {
        int snackTextColor = getSnackbarColor(context);
        // 0 means the attribute is unset, and the default colour is kept. A theme that sets fully
        // transparent black is treated the same way.
        if (snackTextColor != 0)
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(snackTextColor);
        return snackbar;
    }

    public static int getSnackbarColor(Context context) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.SnackbarTextColor});
        int result = ta.getColor(0, 0);
        // recycle returns the TypedArray to the framework's pool, so it must not be read after
        // this call.
        ta.recycle();
        return result;
    }

}
