/*
 * Gson-mapped ad settings; each field is filled from the JSON key named in its SerializedName
 * annotation, and a missing key leaves the Java default, null or 0.
 */
package net.ralnovik.lock4whatsapp.model;

import com.google.gson.annotations.SerializedName;

public class AdConfig {
    @SerializedName("ad_display_index")
    public String adDisplayIndex;

    @SerializedName("show_ad")
    public int showAd;

    @SerializedName("admob_banner_id")
    public String admobBannerID;

    @SerializedName("inmobi_account_id")
    public String inmobiAccountID;

    @SerializedName("inmobi_placement_id")
    public long inmobiPlacementID;
}
