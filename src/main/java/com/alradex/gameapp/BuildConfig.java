package com.alradex.gameapp;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
