/*
 * Gson model for one recommended app, mapped from snake_case JSON keys, plus the Response wrapper
 * holding a code and the apps array. Apps sort by their index field, lower first.
 */
package net.ralnovik.base.recommendation;

import com.google.gson.annotations.SerializedName;

public class RecommendationApp implements Comparable<RecommendationApp>
{
    @SerializedName("app_name")
    public String appName;

    @SerializedName("package_name")
    public String packageName;

    @SerializedName("app_intro")
    public String appIntro;

    @SerializedName("icon_url")
    public String iconURL;

    @SerializedName("index")
    public int index;

    @Override
    public int compareTo(RecommendationApp another)
    {
        // Negative when this index is smaller; indices 2 and 5 give -3, so the app with index 2
        // sorts first.
        return this.index - another.index;
    }

    public static class Response
    {
        @SerializedName("code")
        public int code;

        @SerializedName("apps")
        public RecommendationApp[] recommendationApps;
    }
}
