// Stand-in for the Play services internal type com.google.android.gms.b.iz (not served here), the
// client type that com.google.firebase.a.a_2 is constructed with. It has no members.
package com.google.android.gms.b;

public class iz {
}
