/*
 * Holds a required client object, rejecting null at construction; the three nested classes are
 * empty.
 */
package com.google.firebase.a;

import com.google.android.gms.b.iz;

public final class a_2 {

    public static class c_2 {
    }

    public static class b_2 {
    }

    public static class a_3 {
    }

    private final iz client;

    public a_2(iz client) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(client);
        this.client = client;
    }
}
