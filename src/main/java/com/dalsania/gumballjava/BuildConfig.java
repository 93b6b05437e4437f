package com.dalsania.gumballjava;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
