package cn.valtatro.teacher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean TEST_LATE_ADAPTER = false;
    public static final boolean TEST_WEB_ONLY = false;
    public static final String APPLICATION_ID = "cn.valtatro.teacher";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.3.1";
    public static final String START_URL = "https://teacher-app.example/#/?source=android";
}
