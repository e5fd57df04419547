/*
 * Converts between int and boolean for database columns, where any nonzero int reads as true. Also
 * builds long IDs by mixing the current time with an index.
 */
package com.miverix.util;

public class DbUtil {


    //函数描述: 根据Int判断boolean
    public static boolean int2boolean(int iValue) {
        return (0 == iValue) ? false : true;
    }

    //函数描述: boolean转Int
    public static int boolean2Int(boolean bValue) {
        return bValue ? 1 : 0;
    }

    /*函数描述: 用当前Clock的时间戳和指定int,生成long,用作时间戳+ID的SQLite主键
    */
    public static long getTimeBasedID(int iIndex) {
        // Reversing moves the index's low bits to the top. For example, index 1 becomes
        // 0x8000000000000000, which sets the sign bit of the time.
        long iReverse = Long.reverse((long) iIndex); //按位翻转
        long iCurTime = System.currentTimeMillis();
        long lResult = iCurTime ^ iReverse;
        return lResult;
    }
}
