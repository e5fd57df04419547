/*
 * Holds two public string constants sharing one dotted prefix.
 */
package com.miverix;

public class C {

    public static final String USER_BACK = "com.miverix.commons.USER_BACK";
    public static final String USER_GONE = "com.miverix.commons.USER_GONE";

}
