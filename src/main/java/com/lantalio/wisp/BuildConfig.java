package com.lantalio.wisp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
