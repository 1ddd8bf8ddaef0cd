/*
 * Holds shared string keys for base settings and more-apps data, plus a nested Accounts holder
 * whose identifiers are non-final statics that other code may reassign.
 */
package net.ralnovik.base;

public class BaseConstants {

    public static final String BASE_SETTINGS = "base_settings";
    public static final String MORE_APPS = "more_apps";
    public static final String MORE_APPS_LAST_FETCH_TIME = "more_apps_last_fetch_time";

    public static final class Accounts {
        public static String INMOBI_ACCOUNT_ID = "YOUR_INMOBI_ACCOUNT_ID";
        public static long INMOBI_PLACEMENT_ID = 0L;

        public static String ADMOB_BANNER_AD_UNIT_ID = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
        public static String BUGLY_ID = "YOUR_BUGLY_ID";

    }
}
