package com.solvino.hue;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
