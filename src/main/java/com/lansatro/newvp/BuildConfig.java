package com.lansatro.newvp;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
