/*
 * Holds the C2D_MESSAGE permission name, prefixed with the application id.
 */
package com.zalrotec.meetup;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE="com.zalrotec.meetup.danskeinvest.permission.C2D_MESSAGE";
	}
}
