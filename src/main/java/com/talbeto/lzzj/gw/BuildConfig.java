package com.talbeto.lzzj.gw;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
