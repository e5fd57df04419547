// Stand-in for Google Play services' com.google.android.gms.common.api.Result (not served here):
// the outcome of a call, read through getStatus().
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
