package com.lanvevia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
