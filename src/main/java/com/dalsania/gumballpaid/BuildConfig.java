package com.dalsania.gumballpaid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
