/*
 * Gson root of the app config; its "ad" object becomes an AdConfig.
 */
package net.ralnovik.lock4whatsapp.model;

import com.google.gson.annotations.SerializedName;

public class AppConfig {
    @SerializedName("ad")
    public AdConfig adConfig;
}
