package com.seldevan.sendmate.paid;

public final class BuildConfig {
	/** The app as shipped. */
	public static final String BUILD_TYPE = "release";
}
