package com.renlavik.edu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
