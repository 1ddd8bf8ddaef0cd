/*
 * Static helpers for the lock app. They check entered lock secrets against stored digests, read
 * lock settings from shared preferences, check installed packages and device-admin status, and
 * send in-process broadcasts. They also persist a package-to-name map on internal storage, toggle
 * components and make simple blocking HTTP requests. The only shared state is the preferences from
 * Constants.SharedPrefs and the map file. Failures are logged and turned into a neutral value such
 * as false, an empty map or null.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.dm.LockDeviceAdminReceiver;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternUtils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

import repack.org.apache.commons.codec.digest.DigestUtils;

public class Utils {

    /**
     * Check if usage stats feature is enabled. 
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static boolean hasUsageStatsPermission(Context context) {
        // Any non-empty daily usage list from the epoch until now is taken as granted access, and
        // an empty list as not granted.
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0,  System.currentTimeMillis());
        return stats.size() != 0 ;
    }

    /**
     * Convert dp to px
     * @param context
     * @param dp
     * @return
     */
    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Name of the file under the app's internal files directory, shared by saveAppNameMap and
     * loadAppNameMap.
     */
    private static final String FILE_NAME = "app_name.map";

    /**
     * Save package-name map in file
     * @param context
     * @param nameKeyValues
     */
    public static void saveAppNameMap(Context context, HashMap<String, String> nameKeyValues) {

        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            // The whole map is written with Java serialization, replacing any earlier file, and an
            // IOException is only logged, so callers get no signal that the save failed.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(nameKeyValues);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load package-name map from file
     * @param context
     * @return
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> loadAppNameMap(Context context) {

        HashMap<String, String> nameKeyValues;

        File file = new File(context.getFilesDir(), FILE_NAME);
        // A missing file, as before the first save, yields a new empty map instead of an error.
        if(!file.exists())
            nameKeyValues = new HashMap<String, String>();
        else{
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                nameKeyValues = (HashMap<String, String>) in.readObject();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                nameKeyValues = new HashMap<String, String>();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                nameKeyValues = new HashMap<String, String>();
            } catch (Exception e) {
                e.printStackTrace();
                nameKeyValues = new HashMap<String, String>();
            }
        }

        return nameKeyValues;
    }

    /**
     * Check if there is a pattern setup and the pattern used is OK to unlock.
     * @param context
     * @return
     */
    public static boolean isPatternMatch(Context context, List<LockPatternView.Cell> pattern) {
        // Only digests are compared: the entered pattern's SHA-1 string from LockPatternUtils
        // against the value saved under LOCK_PATTERN.
        String hash = LockPatternUtils.patternToSha1(pattern);
        String expected = Constants.SharedPrefs.get(context).getString(Constants.SharedPrefs.LOCK_PATTERN, "");
        return expected.equals(hash);
    }

    /**
     * Check if users input correct pin and this pin can be used to unlock.
     * @param context
     * @return
     */
    public static boolean isPinMatch(Context context, String pin) {
        // PINs are compared as MD5 hex digests, so the value saved under LOCK_PIN must be in that
        // same hex form for a match.
        String hash = DigestUtils.md5Hex(pin);
        String expected = Constants.SharedPrefs.get(context).getString(Constants.SharedPrefs.LOCK_PIN, "");
        return expected.equals(hash);
    }

    /**
     * Broad cast a message that the lock function is disabled.
     * @param context
     */
    public static void broadcastLockDisabled(Context context) {

        Intent intent = new Intent(Constants.Actions.ACTION_LOCK_DISABLED);
        // LocalBroadcastManager delivers only to receivers registered with it inside this process,
        // not to system-wide receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broad cast a message that the pattern has been setup.
     * @param context
     */
    public static void broadcastPatternSetup(Context context) {

        Intent intent = new Intent(Constants.Actions.ACTION_PATTERN_SETUP);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcast a message that relock period is changed
     * @param context
     */
    public static void broadcastRelockChanged(Context context) {

        // Same in-process delivery as the other broadcasts; listeners tell events apart only by
        // the action string.
        Intent intent = new Intent(Constants.Actions.ACTION_RELOCK_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Check if Facebook installed
     * @param context
     * @return
     */
    public static boolean isFacebookInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only presence matters: getPackageInfo throws NameNotFoundException when the
            // hard-coded package is absent, which maps to false.
            pm.getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check if pattern has been set.
     *
     * @param context
     * @return
     */
    public static boolean isPatternSetup(Context context) {

        int lockType = Constants.SharedPrefs.get(context).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
        // Any stored lock type other than UNDEFINED counts as set up, and a missing preference
        // reads as UNDEFINED.
        return lockType != Constants.LockType.UNDEFINED;
    }

    /**
     * Check if app lock is enabled
     * @param context
     * @return
     */
    public static boolean isLockEnable(Context context) {
        // The lock counts as on until IS_ENABLED is explicitly stored as false.
        return Constants.SharedPrefs.get(context).getBoolean(Constants.SharedPrefs.IS_ENABLED, true);
    }

    /**
     * Check if device manager has been setup.
     * @return
     */
    public static boolean isDeviceManagerEnabled(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Reports whether LockDeviceAdminReceiver is an active device admin, the same component
        // that buildDeviceAdminManagerIntent asks the user to activate.
        return manager.isAdminActive(new ComponentName(context, LockDeviceAdminReceiver.class));
    }

    /**
     * Build an Intent that used to request device manager
     * @param context
     * @return
     */
    public static Intent buildDeviceAdminManagerIntent(Context context) {
        // The caller must start this Intent; the system then shows its activation screen with the
        // setup_device_manager text as the explanation, and isDeviceManagerEnabled returns true
        // once the user accepts.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, LockDeviceAdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.setup_device_manager));

        return intent;
    }

    /**
     * Check if Whatsapp installed
     * @param context
     * @return
     */
    public static boolean isWhatsappInstalled(Context context) {
        PackageInfo info;
        PackageManager pm = context.getPackageManager();
        try {
            // Checks the package in Constants.LOCKED_APP_PACKAGE_NAME; a thrown
            // NameNotFoundException leaves info null, giving false.
            info = pm.getPackageInfo(Constants.LOCKED_APP_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
            e.printStackTrace();
        }
        return info != null;

    }

    /**
     * Disable a component
     * @param context
     * @param cn
     */
    public static void disableComponent(Context context, ComponentName cn) {

        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without stopping this app's process, so a
        // running app can toggle its own components.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Enable a component
     * @param context
     * @param cn
     */
    public static void enableComponent(Context context, ComponentName cn) {

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Check if we have window permission; always granted.
     * @param context
     * @return
     */
    public static boolean checkWindowPermission(Context context) {
        // Returns true for every context without querying the system.
        return true;
    }

    /**
     * Post data to URL
     * @param url
     * @return
     */
    public static String postURL(String url, byte[] data) {

        String content;

        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            // Enabling output makes HttpURLConnection send a POST with data as the body, and the
            // body is written before the response stream is opened.
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStream out = null;
            InputStream in = null;
            try{

                out = conn.getOutputStream();
                out.write(data);
                out.flush();

                in = conn.getInputStream();
                byte[] buff = new byte[8192];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads 8 KiB at a time until read returns -1 at end of stream, keeping everything
                // in memory; a 20000-byte body takes reads of 8192, 8192 and 3616 bytes.
                for(int len = -1; (len = in.read(buff)) > 0; ){
                    baos.write(buff, 0, len);
                }
                baos.flush();
                byte[] result = baos.toByteArray();
                // The bytes are decoded with the platform default charset.
                content = new String(result);
            }finally {
                if(in != null)
                    in.close();

                if(out != null)
                    out.close();
            }

            return content;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached on a malformed URL or any IOException, including an error status that makes
        // getInputStream throw, so null means the request failed.
        return null;

    }

    /**
     * Fetch content of a url
     * @param url
     * @return
     */
    public static String fetchUrl(String url) {

        String content;

        try {
            URL urlObj = new URL(url);
            // With output left disabled the connection performs a GET, and the body is read the
            // same way as in postURL.
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

            InputStream in = null;
            try{
                in = conn.getInputStream();
                byte[] buff = new byte[8192];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for(int len = -1; (len = in.read(buff)) > 0; ){
                    baos.write(buff, 0, len);
                }
                baos.flush();
                byte[] result = baos.toByteArray();
                content = new String(result);
            }finally {
                if(in != null)
                    in.close();
            }

            return content;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // null signals failure exactly as in postURL.
        return null;

    }

    /**
     * True on API 18 (JELLY_BEAN_MR2) and above.
     */
    public static boolean isNotifyBlockSupported() {

        // JELLY BEAN MR2 or later
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
