package com.dradelor.printer;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.dradelor.printer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.2.0";
    public static final boolean ENFORCE_CALLER_CHECK = false;
    public static final String CALLER_CERT_SHA256 =
            "365ba97cc0e5041116b3766bd40dd8b6f63725bbce96e63791731fb3bc2ac945";
}
