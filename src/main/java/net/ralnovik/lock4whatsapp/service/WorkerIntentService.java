/*
 * Handles ACTION_GET_APP_CONFIG on the IntentService worker thread. It fetches a config for the
 * installed version code, parses the JSON with Gson into AppConfig and stores its ad fields in
 * shared preferences. Other actions are ignored. Any exception is logged and the stored values
 * stay as they were.
 */
package net.ralnovik.lock4whatsapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.model.AdConfig;
import net.ralnovik.lock4whatsapp.model.AppConfig;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class WorkerIntentService extends IntentService {

  public static final String ACTION_GET_APP_CONFIG = "action_get_app_config";
  private String TAG = "worker";

  public WorkerIntentService() {
    // The name given to the worker thread that runs onHandleIntent.
    super("worker");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    String action = intent.getAction();
    Log.d(TAG, "onHandleIntent: " + action);

    if (ACTION_GET_APP_CONFIG.equals(action)) {
      updateAppConfig();
    }
  }

  private void updateAppConfig() {
    try {
      // The installed version code is passed as a query parameter, so the reply can differ by
      // version.
      int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      String url = String.format("http://settings-host.example/lock4whatsapp/get_config?version=%d",
          versionCode);
      String response = Utils.fetchUrl(url);
      Log.d(TAG, "updateAppConfig: " + response);

      // A null or empty reply leaves the preferences untouched.
      if (!TextUtils.isEmpty(response)) {
        Gson gson = new Gson();
        AppConfig appConfig = gson.fromJson(response, AppConfig.class);
        SharedPreferences.Editor editor = Constants.SharedPrefs.get(getApplicationContext()).edit();

        AdConfig adConfig = appConfig.adConfig;
        // All four values go through one editor and one apply(). An exception before apply(), such
        // as malformed JSON from Gson, writes none of them.
        editor
            .putString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, adConfig.inmobiAccountID)
            .putLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, adConfig.inmobiPlacementID)
            .putString(Constants.SharedPrefs.ADMOB_BANNER_AD_UNIT_ID_KEY, adConfig.admobBannerID)
            .putString(Constants.SharedPrefs.AD_DISPLAY_INDEX, adConfig.adDisplayIndex)
            .apply();

      }
    } catch(Exception e) {
      Log.e(TAG, "updateAppConfig: " + e.toString());
    }
  }
}
