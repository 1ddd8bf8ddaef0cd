/*
 * Shared string and int constants: the locked package name, a share message template, broadcast
 * action names, server URLs, preference keys, and codes for lock and relock types. SharedPrefs.get
 * opens the private "settings" file, so every caller reads and writes one store under the keys
 * listed there.
 */
package net.ralnovik.lock4whatsapp.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants
{
    public static final String LOCKED_APP_PACKAGE_NAME = "com.whatsapp";
    public static final String BOOST_SETUP_TIME = "boost_setup_time";
    /**
     * The %s is filled with a package id through String.format before sharing.
     */
    public static final String SHARE_TEXT =
            "I just downloaded the Lock for whatsapp, and it's great. " +
            "you can get it here. https://play.google.com/store/apps/details?id=%s";

    public static class Actions
    {
        /**
         * No separator is added, so ACTION_MAIN_UNLOCK becomes
         * "net.ralnovik.lock4whatsappaction_main_unlock"; receivers must match that exact string.
         */
        static final String ACTION_PRE = "net.ralnovik.lock4whatsapp";
        public static final String ACTION_MAIN_UNLOCK = ACTION_PRE + "action_main_unlock";
        public static final String ACTION_PATTERN_SETUP = ACTION_PRE + "action_pattern_setup";
        public static final String ACTION_LOCK_ENABLE = ACTION_PRE + "action_lock_enable";
        public static final String ACTION_LOCK_DISABLED = ACTION_PRE + "action_lock_disabled";
        public static final String ACTION_RELOCK_CHANGED = ACTION_PRE + "action_relock_changed";
    }

    public static class Urls
    {
        public static final String HOST = "http://backend.example";
        public static final String FEEDBACK = HOST + "/lock4whatsapp/feedback";
        /**
         * Needs an int for %d, passed through String.format; a non-integer argument throws.
         */
        public static final String GET_APP_CONFIG = HOST + "/lock4whatsapp/get_config?version=%d";
    }

    public static final class SharedPrefs
    {
        public static final String NAME = "settings";
        /**
         * LockApp.initAdAccount reads these; the placement id is read as a long, the other two as
         * strings.
         */
        public static final String INMOBI_ACCOUNT_ID_KEY = "inmobi_account_id_key";
        public static final String INMOBI_PLACEMENT_ID_KEY = "inmobi_placement_id_key";
        public static final String ADMOB_BANNER_AD_UNIT_ID_KEY = "admob_banner_ad_unit_id_key";
        /**
         * LockApp.initDefault writes true under this key on every process start.
         */
        public static final String IS_ENABLED = "lock_enabled";
        public static final String LOCK_TYPE = "lock_type";
        public static final String LOCK_PATTERN = "lock_pattern";
        public static final String LOCK_PIN = "lock_pin";
        public static final String SAFE_PIN = "safe_pin";
        public static final String SAFE_EMAIL = "email";
        public static final String HIDE_APP = "hide_app";
        public static final String FIRST_RUN = "is_first_run";
        public static final String BACK_SHOW_RATE = "back_show_rate";
        public static final String BACK_SHOW_RATE_COUNT = "back_show_rate_count";
        public static final String SHOULD_SHOW_AD = "should_show_ad";
        public static final String RE_ENABLE_LOCK_SCREEN_OFF = "re_enable_lock_screen_off";
        public static final String RELOCK_TYPE = "relock_type";
        public static final String RELOCK_DURATION = "relock_duration";
        public static final String AD_DISPLAY_INDEX = "ad_display_ad_index";

        public static SharedPreferences get(Context context)
        {
            // Same name and mode on every call, so all callers share one preferences file.
            return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Int codes for the kind of lock; UNDEFINED is 0, PATTERN 1 and PIN 2.
     */
    public static class LockType
    {
        public static final int UNDEFINED = 0;
        public static final int PATTERN = 1;
        public static final int PIN = 2;
    }

    /**
     * Values are milliseconds, e.g. FIVE_MINUTE is 5 * 60 * 1000 = 300000; RIGHT_NOW is 0 and
     * SCREEN_OFF is -1, a marker rather than a duration.
     */
    public static class RelockType {
        public static int RIGHT_NOW = 0;
        public static int FIVE_SECOND = 5 * 1000;
        public static int TEN_SECOND = 10 * 1000;
        public static int HALF_MINUTE = 30 * 1000;
        public static int ONE_MINUTE = 60 * 1000;
        public static int FIVE_MINUTE = 5 * 60 * 1000;
        public static int SCREEN_OFF = -1;
    }
}
