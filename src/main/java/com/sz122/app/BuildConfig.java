package com.sz122.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
