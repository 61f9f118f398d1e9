package com.ralronia.flutter.vdoplayer;

/** The plug-in's version, as its build gives it. */
public final class BuildConfig {
    public static final String VDO_VERSION_NAME = "2.8.1";
    public static final int VDO_VERSION_CODE = 20801;

    private BuildConfig() {
    }
}
