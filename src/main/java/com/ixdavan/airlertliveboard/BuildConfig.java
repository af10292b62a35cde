package com.ixdavan.airlertliveboard;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixdavan.airlertliveboard.mirror";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "mirror";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "1.4.28-mirror";

    public static final String API_BASE_URL = "https://board.example/php/api/v1/live_board";
    public static final String PORTAL_BASE_URL = "https://board.example/php";

    public static final boolean FCM_ENABLED = false;
}
