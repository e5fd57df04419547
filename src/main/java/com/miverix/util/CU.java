/*
 * Groups static helpers that depend on the device or the platform: dp-to-pixel conversion, CPU
 * architecture detection from the os.arch property, SDK level checks, a runtime permission check
 * and a view snapshot. The methods share no state and can be called in any order. getArch returns
 * one of the three AA_ constants.
 */
package com.miverix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 工具类:和平台/版本相关的,可能需兼容的处理方式/函数
 */

public class CU {


    //dp转换px
    public static int DP2Pixels(Context context, float dpValue) {
        // applyDimension multiplies by the display density. For example, 16dp at density 2.0 gives
        // 32.0, and 1.5dp at density 1.5 gives 2.25, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics()));
    }

    public static int getArch() {
        String strArch = System.getProperty("os.arch");
        // Only the first three characters decide. "x86_64" gives X86 and "mips" gives MIP, while
        // anything else, such as "aarch64" or "armv7l", falls back to arm.
        String arch = strArch.substring(0, 3).toUpperCase();
        if (arch.equals("MIP")) {
            return AA_mips;
        } else if (arch.equals("X86")) {
            return AA_x86;
        } else {
            return AA_arm;
        }
    }

    //API整型值判断
    public static boolean isAPI14AndAbove() {
        // Each isAPIxxAndAbove compares the running SDK level with the named version code using
        // >=, so a device at exactly that level returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


    public static boolean isAPI15AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isAPI16AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAPI17AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isAPI18AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAPI19AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAPI21AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAPI23AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAPI24AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isGranted(@NonNull Context context, @NonNull String permission) {
        // Going through ContextCompat keeps the check usable on levels below 23.
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }

    //截屏
    public static Bitmap screenShot(View v) {
        // The drawing cache is on only while the bitmap is made. It is then switched off, leaving
        // it disabled whatever its state was before the call.
        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }

    @IntDef({AA_x86, AA_arm, AA_mips})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AndroidArch {
    }

    public static final int AA_x86 = 0;
    public static final int AA_arm = 1;
    public static final int AA_mips = 2;
}
