package com.ralbeza.bmsforAndroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
