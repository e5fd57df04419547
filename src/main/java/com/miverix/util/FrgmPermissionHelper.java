/*
 * Runs a runtime permission request from a UI-less support Fragment and reports the outcome as a
 * broadcast. The action is PERMISSION_GRANTED or PERMISSION_DENIED, and the category is the
 * caller's request id string. Builder stores every setting in the argument Bundle, onAttach reads
 * them back into fields, and onStart either asks at once (RUN_IMMEDIATE) or waits for the stage
 * chosen by setRunTime. askPermission, onRequestPermissionsResult, onStart and onResume all pass
 * through checkRunAndClear, which sends the grant broadcast only when the stage matches and the
 * grant flag is set.
 */
package com.miverix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.IdRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * 权限申请工具(Fragment版):
 * 内建fragment,无UI
 * 权限申请结束时发广播,由原界面接收并执行下一个阶段处理
 */

public class FrgmPermissionHelper extends Fragment {

    public FrgmPermissionHelper() {
        // Each instance takes the next code from a shared counter starting at 1000. A fragment
        // re-created by the system runs this again and gets a new code, which onCreate replaces
        // with the saved one, so an answer asked for before re-creation still matches.
        request_code = iCounter++;
    }

    //获取权限字符串数组
    private String[] getPermissionStrs() {
        // Falls back to the arguments while the field is still null, for example before onAttach
        // has run or after onDestroy has cleared it, and caches the array once it is found.
        if (null == mPermissionStrs && null != this.getArguments()) {
            Bundle b = this.getArguments();
            mPermissionStrs = b.getStringArray(PERM_STRS);
        }
        return mPermissionStrs;
    }

    public static boolean isAllPermissionsGranted(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission))
                return false;
        }
        return true;
    }

    private boolean shouldShowExplaining(String[] permissions) {
        for (String s : permissions) {
            // This is the Fragment's own rationale check. A single permission that needs an
            // explanation is enough to show the snackbar before asking.
            if (shouldShowRequestPermissionRationale(s)) {
                return true;
            }
        }
        return false;
    }

    //发出提示,点击重新申请
    private void showExplainSnackBar(Activity activity) {

        //全部或某些权限拒绝,显示提示文字+重新申请按钮
        Snackbar snackbar = Snackbar.make(activity.findViewById(this.mSnackBarViewId),
                this.mExplainStr, Snackbar.LENGTH_INDEFINITE)
                .setAction(this.mExplainActionName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry asks for the whole list again with the same request code, so
                        // onRequestPermissionsResult still matches the answer.
                        requestPermissions(getPermissionStrs(), request_code);
                    }
                });
        SnackbarUtil.fixColorAndShow(activity, snackbar);
    }

    //-------------------------主要方法:请求权限
    public void askPermission(Activity activity) {
        // When a rationale is due, only the snackbar appears, and nothing is requested until its
        // action is tapped.
        boolean bAllGranted = isAllPermissionsGranted(activity, getPermissionStrs());
        //权限拒绝
        if (!bAllGranted) {
            //没有全部权限时,申请全部权限
            if (shouldShowExplaining(getPermissionStrs())) {
                showExplainSnackBar(activity);
            } else {
                requestPermissions(getPermissionStrs(), request_code);
            }
        } else {
            // When everything is already granted, the run time is forced to RUN_IMMEDIATE and the
            // grant broadcast goes out at once.
            mPermissionAquired = true;
            mTaskRunTime = RUN_IMMEDIATE;
            checkRunAndClear(RUN_IMMEDIATE);
        }
    }

    //-------------------------外部方法:是否当前操作可以运行
    public void checkRunAndClear(int iRunTime) {
        // Nothing is reset after sending, so every later call with the same stage sends the
        // broadcast again while the flag stays set. The category lets each receiver pick out its
        // own request id when several helpers run.
        if (mTaskRunTime == iRunTime && mPermissionAquired) {
            Intent intent = new Intent(PERMISSION_GRANTED);
            intent.addCategory(mReqIdStr);
            getContext().sendBroadcast(intent);
        }
    }

//*--------------------Fragment的生命周期回调函数

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle b = getArguments();
        mPermissionStrs = b.getStringArray(PERM_STRS);
        // The snackbar anchors to the activity's content view unless another view id was set.
        mSnackBarViewId = b.getInt(VIEW_ID, android.R.id.content);
        mReqIdStr = b.getString(BROADCAST_TAG);
        mTaskRunTime = b.getInt(RUN_TIME);
        mIsAppRestart = b.getBoolean(IS_APP_RESTART, false);

        // A string given directly wins over a resource id. The Builder sets neither by default, so
        // one overload of setExplainStr and one of setExplainActionName must be used.
        if (b.containsKey(EXPLAIN_STR))
            mExplainStr = b.getString(EXPLAIN_STR);
        else
            mExplainStr = context.getString(b.getInt(EXPLAIN_STRID));
        if (b.containsKey(ACTION_STR))
            mExplainActionName = b.getString(ACTION_STR);
        else
            mExplainActionName = context.getString(b.getInt(ACTION_STRID));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the grant flag and the request code survive re-creation. Everything else is rebuilt
        // from the arguments in onAttach.
        if (savedInstanceState != null) {
            mPermissionAquired = savedInstanceState.getBoolean(PERMISSION_AQUIRED, false);
            request_code = savedInstanceState.getInt(REQUEST_CODE, request_code);
        }
    }

    @Override
    public void onDestroy() {
        //内存回收(释放占有引用对象)
        mPermissionStrs = null;
        mExplainStr = null;
        mExplainActionName = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == request_code) {
            // binarySearch needs a sorted array, so the cached permission array is sorted in
            // place, and later requests use that sorted order.
            String[] permiStrs = getPermissionStrs();
            //使用二分查找
            Arrays.sort(permiStrs);

            //only care about what we asked
            int iGrantNum = 0;
            // Only entries that were both requested and granted are counted. grantResults must be
            // at least as long as permissions. Empty arrays (a cancelled request) count as denied.
            for (int i = 0; i < permissions.length; i++) {
                // Example: asking for CAMERA and RECORD_AUDIO and getting granted, then denied,
                // counts 1 of 2 and takes the denied branch.
                if (Arrays.binarySearch(permiStrs, permissions[i]) >= 0 &&
                        PackageManager.PERMISSION_GRANTED == grantResults[i])
                    iGrantNum++;
            }

            //全部赋予了权限
            if (permissions.length > 0 && permissions.length == iGrantNum) {
                mPermissionAquired = true;
                if (mIsAppRestart) {
                    // With setAppRestart(true), the process ends right after the grant and no
                    // grant broadcast is sent.
                    Process.killProcess(Process.myPid());
                } else {
                    // Only a RUN_IMMEDIATE helper broadcasts here. RUN_ONSTART and RUN_ONRESUME
                    // helpers broadcast at their next onStart or onResume, because the flag is now
                    // set.
                    checkRunAndClear(RUN_IMMEDIATE);
                }
            } else {
                //权限申请完成后,若被拒绝,则显示提示信息
                showExplainSnackBar(getActivity());

                // The denied broadcast carries the same category as the granted one, so one
                // receiver can tell the two outcomes apart by action.
                Intent intent = new Intent(PERMISSION_DENIED);
                intent.addCategory(mReqIdStr);
                getContext().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkRunAndClear(RUN_ONRESUME);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PERMISSION_AQUIRED, mPermissionAquired);
        outState.putInt(REQUEST_CODE, request_code);
    }

    @Override
    public void onStart() {
        super.onStart();
        // RUN_IMMEDIATE asks on every start, so once everything is granted the grant broadcast
        // repeats on each start. Other run times only check the flag here, so their request has to
        // come from an explicit askPermission call.
        if (RUN_IMMEDIATE == this.mTaskRunTime) {
            askPermission(getActivity());
        } else {
            checkRunAndClear(RUN_ONSTART);
        }
    }

    //参数
    private boolean mPermissionAquired = false;
    private String[] mPermissionStrs; //权限的字符串数组
    private String mExplainStr; //提示文字
    private String mExplainActionName; //SnackBar按钮文字

    private int mSnackBarViewId;
    private boolean mIsAppRestart;
    private int mTaskRunTime;
    private String mReqIdStr;
    private int request_code;

    /**
     * The counter is shared by all instances in the process, so each new helper takes the next
     * number. It starts again at 1000 in a new process.
     */
    private static int iCounter = 1000;

    public static final int RUN_IMMEDIATE = 0;
    public static final int RUN_ONSTART = 1;
    public static final int RUN_ONRESUME = 2;

    /**
     * These are the keys of the argument Bundle, written by Builder and read in onAttach.
     */
    private static final String PERM_STRS = "PERM_STRS";
    private static final String PERMISSION_AQUIRED = "PERMISSION_AQUIRED";
    private static final String REQUEST_CODE = "REQUEST_CODE";
    private static final String RUN_TIME = "RUN_TIME";

    private static final String EXPLAIN_STRID = "EXPLAIN_STRID";
    private static final String EXPLAIN_STR = "EXPLAIN_STR";

    private static final String ACTION_STRID = "ACTION_STRID";
    private static final String ACTION_STR = "ACTION_STR";

    private static final String BROADCAST_TAG = "Req_ID";

    private static final String IS_APP_RESTART = "App_Restart";

    /**
     * These are the actions of the outcome broadcasts. A receiver must also register the request
     * id as a category to match.
     */
    public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";


    private static final String VIEW_ID = "ViewID";

    @IntDef({RUN_IMMEDIATE, RUN_ONSTART, RUN_ONRESUME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskRunTime {}

    /**
     * Builder only fills a Bundle, because the system restores fragment arguments when it
     * re-creates the fragment.
     */
    public static class Builder {
        private Bundle bBundle = new Bundle();

        public Builder(@NonNull String[] permissions, String reqIdStr) {
            bBundle.putStringArray(PERM_STRS, permissions);
            bBundle.putInt(VIEW_ID, android.R.id.content);
            bBundle.putString(BROADCAST_TAG, reqIdStr);

            bBundle.putInt(RUN_TIME, RUN_IMMEDIATE);
        }

        public FrgmPermissionHelper Build() {
            FrgmPermissionHelper result = new FrgmPermissionHelper();
            result.setArguments(bBundle);
            return result;
        }

        //权限获得后是否重启应用(结束进程)
        public Builder setAppRestart(boolean bIsAppRestart) {
            // With true, a full grant kills the process instead of broadcasting.
            bBundle.putBoolean(IS_APP_RESTART, bIsAppRestart);
            return this;
        }

        //权限申请结束后,SnackBar上的按钮提示字符串
        public Builder setExplainActionName(int resourceID) {
            bBundle.putInt(ACTION_STRID, resourceID);
            return this;
        }

        public Builder setExplainActionName(String strExplainActionName) {
            bBundle.putString(ACTION_STR, strExplainActionName);
            return this;
        }

        //权限申请结束后要显示的提示字符串
        public Builder setExplainStr(int resourceID) {
            bBundle.putInt(EXPLAIN_STRID, resourceID);
            return this;
        }

        public Builder setExplainStr(String strExplain) {
            bBundle.putString(EXPLAIN_STR, strExplain);
            return this;
        }

        //指定任务的运行时间
        public Builder setRunTime(@TaskRunTime int taskRunTime) {
            // RUN_ONSTART and RUN_ONRESUME defer the grant broadcast to those callbacks.
            bBundle.putInt(RUN_TIME, taskRunTime);
            return this;
        }

        //提示消息的显示在某View上
        public Builder setSnackBarViewID(@IdRes int bSnackBarViewID) {
            bBundle.putInt(VIEW_ID, bSnackBarViewID);
            return this;
        }
    }
}
