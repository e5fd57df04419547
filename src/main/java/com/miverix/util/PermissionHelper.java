/*
 * Requests runtime permissions for an Activity and runs a caller's Runnable once all of them are
 * granted. RunOnceWhenPermitted chooses when the task runs: right away, or at the next onStart or
 * onResume. Builder copies the activity, the permission list and the snackbar settings into a new
 * instance. The activity must forward onRequestPermissionsResult, onStart and onResume, and each
 * of these reaches checkRunAndClear, which runs the stored task and drops it. A denial shows a
 * retry snackbar and runs the task set by RunWhenDenied.
 */
package com.miverix.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.IdRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * 权限申请工具:
 * 主要功能:自动检测权限并申请,自动显示提示消息,自动调用回调操作
 * <p>
 * 角色:
 * 权限申请代理
 * <p>
 * 权限申请一个周期:1.判断是否存在权限 2.申请(申请结果包含提示)
 * 在不同周期处理不同的业务逻辑
 */

public class PermissionHelper {

    private Activity mActivity; //要进行权限申请的Activity

    private boolean mPermissionAquired = false;
    private String[] mPermissionStrs; //权限的字符串数组
    private String mExplainStr; //提示文字
    private String mExplainActionName;
    private int mSnackBarViewId;

    private int mTaskRunTime;
    private int request_code;


    /**
     * A shared counter gives each helper its own request code from 1000 upward, so results are
     * matched to the helper that asked.
     */
    private static int iCounter = 1000;

    public PermissionHelper() {
        //初始化值设定
        request_code = iCounter++;
    }

    public static final int RUN_IMMEDIATE = 0;
    public static final int RUN_ONSTART = 1;
    public static final int RUN_ONRESUME = 2;

    @IntDef({RUN_IMMEDIATE, RUN_ONSTART, RUN_ONRESUME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskRunTime {}

    //-------------------------静态方法:申请权限
    public static boolean isAllPermissionsGranted(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission))
                return false;
        }
        return true;
    }


    private static boolean shouldShowExplaining(Activity activity, String[] permissions) {
        boolean bToast = false;
        for (String s : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                bToast = true;
                break;
            }
        }
        return bToast;
    }

    //发出提示,点击重新申请
    private void showExplainSnackBar(Activity activity) {

        //全部或某些权限拒绝,显示提示文字+重新申请按钮
        Snackbar snackbar = Snackbar.make(activity.findViewById(mSnackBarViewId),
                this.mExplainStr, Snackbar.LENGTH_INDEFINITE)
                .setAction(mExplainActionName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry asks for the whole list again with the same request code.
                        requestPermissions();
                    }
                });
        SnackbarUtil.fixColorAndShow(activity, snackbar);
    }

    //-------------------------主要方法:请求权限,权限获得后执行任务
    //postponedTask:权限获得后执行的任务;iTaskRunTime:任务的执行时机
    public void RunOnceWhenPermitted(Runnable postponedTask, int iTaskRunTime) {
        // When everything is already granted, the task runs at once whatever iTaskRunTime says,
        // and it is not stored.
        boolean bAllGranted = isAllPermissionsGranted(mActivity, mPermissionStrs);
        //权限拒绝
        if (!bAllGranted) {
            //没有全部权限时,申请全部权限
            mTaskRunTime = iTaskRunTime;
            if (shouldShowExplaining(mActivity, mPermissionStrs)) {
                showExplainSnackBar(mActivity);
            } else {
                requestPermissions();
            }
            // The task is stored after the request is made. The answer arrives only through a
            // later, forwarded onRequestPermissionsResult call, so the task is in place by then.
            this.postponedTask = postponedTask;
        } else {
            postponedTask.run();
        }
    }

    //权限获得失败时,执行任务
    private Runnable deniedRunnableTask;

    /**
     * Must be set before any denial arrives, because the denied branch runs this task without a
     * null check.
     */
    public void RunWhenDenied(Runnable deniedRunnableTask) {
        this.deniedRunnableTask = deniedRunnableTask;
    }

    //-------------------------外部方法:是否当前操作可以运行
    public void checkRunAndClear(int iRunTime) {
        // Clearing the task makes it run at most once per RunOnceWhenPermitted call, while the
        // grant flag stays set.
        if (mTaskRunTime == iRunTime && null != postponedTask && mPermissionAquired) {
            postponedTask.run();
            postponedTask = null;
        }
    }

//*--------------------Activiy的生命周期回调函数;要组件完整必须正确处理以下内容

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == request_code) {
            // Sorts in place for binarySearch. Build hands over the caller's own array, so the
            // caller's array is reordered as well.
            String[] permiStrs = mPermissionStrs;
            //使用二分查找
            Arrays.sort(permiStrs);

            //only care about what we asked
            int iGrantNum = 0;
            // Counts only results that were both asked for and granted. For example, two
            // permissions asked and one granted gives 1 of 2, which takes the denied branch; empty
            // arrays also end as denied.
            for (int i = 0; i < permissions.length; i++) {
                if (Arrays.binarySearch(permiStrs, permissions[i]) >= 0 &&
                        PackageManager.PERMISSION_GRANTED == grantResults[i])
                    iGrantNum++;
            }

            //全部赋予了权限
            if (permissions.length > 0 && permissions.length == iGrantNum) {
                mPermissionAquired = true;
                // The task runs here only for RUN_IMMEDIATE. Other stages wait for the forwarded
                // onStart or onResume.
                checkRunAndClear(RUN_IMMEDIATE);
            } else {
                //权限申请完成后,若被拒绝,则显示提示信息
                showExplainSnackBar(mActivity);
                deniedRunnableTask.run();
            }
        }
    }

    /**
     * Must be called from the activity's own onResume, and onStart below from its onStart.
     */
    public void onResume() {
        checkRunAndClear(RUN_ONRESUME);
    }

    public void onStart() {
        checkRunAndClear(RUN_ONSTART);
    }

    //待执行任务: checkRunAndClear执行的任务
    private Runnable postponedTask;

    protected void requestPermissions() {
        ActivityCompat.requestPermissions(
                mActivity, mPermissionStrs, request_code);
    }

    public static class Builder {
        private Activity bActivity;
        private String[] bPermission;
        private String bExplainStr = null;
        private String bExplainActionName = null;
        private int bSnackBarViewID;

        public Builder(@NonNull Activity activity, @NonNull String[] permission) {
            bActivity = activity;
            bPermission = permission;
            bSnackBarViewID = android.R.id.content;
        }

        public PermissionHelper Build() {
            PermissionHelper result = new PermissionHelper();

            result.mPermissionStrs = bPermission;
            result.mExplainStr = bExplainStr;
            result.mExplainActionName = bExplainActionName;
            result.mActivity = bActivity;
            result.mSnackBarViewId = bSnackBarViewID;

            return result;
        }

        //权限申请结束后,SnackBar上的按钮提示字符串
        public Builder setExplainActionName(int resourceID) {
            // Resource ids are resolved at once with the builder's activity, so the helper keeps
            // only final strings.
            bExplainActionName = bActivity.getString(resourceID);
            return this;
        }

        public Builder setExplainActionName(String strExplainActionName) {
            bExplainActionName = strExplainActionName;
            return this;
        }

        //权限申请结束后要显示的提示字符串
        public Builder setExplainStr(int resourceID) {
            bExplainStr = bActivity.getString(resourceID);
            return this;
        }

        public Builder setExplainStr(String strExplain) {
            bExplainStr = strExplain;
            return this;
        }

        //提示消息的显示在某View上
        public Builder setSnackBarViewID(@IdRes int bSnackBarViewID) {
            this.bSnackBarViewID = bSnackBarViewID;
            return this;
        }
    }
}
