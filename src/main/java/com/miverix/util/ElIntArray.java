/*
 * Is the int counterpart of ElFloatArray: an append-only array that grows by a quarter plus one
 * slot when full, so capacity 0 becomes 1 and 8 becomes 11. getIntArr copies out only the filled
 * prefix.
 */
package com.miverix.util;

import java.util.Arrays;

//动态增长数组,可用在未能预知大小的场景;空间不足时增长25%

public class ElIntArray {

    public ElIntArray(int capacity) {
        intArr = new int[capacity < 0 ? 0 : capacity];
        lastFree = 0;
    }

    public void add(int element) {
        if (lastFree >= intArr.length)
            intArr = Arrays.copyOf(intArr, intArr.length + (intArr.length / 4 + 1));
        intArr[lastFree++] = element;
    }

    //函数描述: 返回已添加元素组成的数组
    public int[] getIntArr() {
        return Arrays.copyOfRange(intArr, 0, lastFree);
    }

    int[] intArr;
    int lastFree;
}
