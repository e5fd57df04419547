/*
 * Keeps an appendable float list in an array that grows when full, with lastFree counting the
 * stored elements. getFloatArr and toString expose only the first lastFree slots.
 */
package com.miverix.util;

import java.util.Arrays;

//动态增长数组,可用在未能预知大小的场景;空间不足时增长25%

public class ElFloatArray {

    public ElFloatArray(int capacity) {
        arr = new float[capacity < 0 ? 0 : capacity];
        lastFree = 0;
    }

    public void add(float element) {
        // Grows by a quarter plus one, so an empty array can also grow. Capacity 0 becomes 1, 4
        // becomes 6 and 8 becomes 11.
        if (lastFree >= arr.length)
            arr = Arrays.copyOf(arr, arr.length + (arr.length / 4 + 1));
        arr[lastFree++] = element;
    }

    //函数描述: 返回已添加元素组成的数组
    public float[] getFloatArr() {
        // Returns a new array, so later add calls do not change it.
        return Arrays.copyOfRange(arr, 0, lastFree);
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length && i < lastFree; i++) {
            if (i != 0)
                sb.append(",");
            sb.append(Float.toString(arr[i]));
        }
        return sb.toString();
    }

    float[] arr;
    int lastFree;
}
