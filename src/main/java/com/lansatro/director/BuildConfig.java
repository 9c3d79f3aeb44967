package com.lansatro.director;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
