/*
 * Checks one string against a list of others by equality, suffix or prefix, and combines the tests
 * with OP_AND (every entry must pass) or OP_OR (one pass is enough). Each method stops at the
 * first entry that settles the answer, and a null input or a null list gives false.
 */
package com.miverix.util;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 将多个字符串与某字符串比较
 */

public class ArrComp {
    /**
     * Calls toString on str and hands the result to strEndsWith, so str itself must not be null.
     */
    public static boolean charSequenceEndsWith(CharSequence str, @OpType int op, String... arrStr) {
        return strEndsWith(str.toString(), op, arrStr);
    }


    /**
     * 判断CharSequence字符串与多个字符串是否相等
     *
     * @param op 见@OpType
     * @return AND操作下所有比较都成功,或OR操作下任一比较成功
     */

    public static boolean equals(CharSequence strFull, @OpType int op, CharSequence... arrStr) {
        if (null == strFull || null == arrStr)
            return false;
        //OR操作,找不到成功的,则说明比较都失败了;AND操作,有比较失败的则说明比较失败
        boolean bSuccess = true;
        // bSuccess starts true so that OR can return it on the first match, and AND clears it at
        // the first mismatch. Under AND an empty list gives true. The test is strFull.equals, so
        // when the input is a String, a StringBuilder holding the same text counts as a mismatch.
        for (CharSequence charSequence : arrStr) {
            //当字符串相等时
            if (strFull.equals(charSequence)) {
                if (OP_OR == op) {
                    return bSuccess;
                }
                //当前比较为false时
            } else if (OP_AND == op) {
                bSuccess = false;
                break;
            }
        }

        //正常结束需要在AND操作下,返true
        if (OP_AND != op)
            bSuccess = false;
        // Any op other than OP_AND ends here as false.
        return bSuccess;
    }

    public static boolean strEndsWith(String strFull, @OpType int op, String... arrStr) {
        if (null == strFull || null == arrStr)
            return false;
        //OR操作,找不到成功的,则说明比较都失败了;AND操作,有比较失败的则说明比较失败
        boolean bSuccess = false;
        // Null entries are skipped. For example, strEndsWith("photo.jpg", OP_OR, ".png", ".jpg")
        // returns true at the second entry, while the same call with OP_AND returns false at the
        // first.
        for (String str : arrStr) {
            if (null == str)
                continue;

            //当字符串结尾相等时
            switch (op) {
                case OP_AND:
                    if (!strFull.endsWith(str)) {
                        return false;
                    }
                    break;
                case OP_OR:
                    if (strFull.endsWith(str)) {
                        return true;
                    }
                    break;
            }
        }
        //正常结束需要在AND操作下,返true
        if (OP_AND == op)
            bSuccess = true;
        return bSuccess;
    }

    /**
     * Follows the same flow as strEndsWith but tests prefixes. An op that is neither constant
     * matches no case and yields false.
     */
    public static boolean strStartsWith(String strFull, @OpType int op, String... arrStr) {
        if (null == strFull || null == arrStr)
            return false;
        //OR操作,找不到成功的,则说明比较都失败了;AND操作,有比较失败的则说明比较失败
        boolean bSuccess = false;
        for (String str : arrStr) {
            if (null == str)
                continue;

            //当字符串开头相等时
            switch (op) {
                case OP_AND:
                    if (!strFull.startsWith(str)) {
                        return false;
                    }
                    break;
                case OP_OR:
                    if (strFull.startsWith(str)) {
                        return true;
                    }
                    break;
            }
        }
        //正常结束需要在AND操作下,返true
        if (OP_AND == op)
            bSuccess = true;
        return bSuccess;
    }

    @IntDef({OP_AND, OP_OR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OpType {
    }
    //常量,比较时"均满足"或"任一满足"
    public static final int OP_AND = 0;
    public static final int OP_OR = 1;
}
