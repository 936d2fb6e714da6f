package com.cyrotro.mymetmon;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
