/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric. It starts no kit and reports to no server;
 * the Crashlytics stand-in writes to the local log.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private Fabric() {
	}

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
