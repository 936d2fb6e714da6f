// Stand-in for Google Play services maps (not served): a plain map that keeps what it is told,
// written from this project's callers, with only the members that they call.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
