/*
 * Event names for loading ads from two networks, each with a request, success and failure string.
 */
package net.ralnovik.lock4whatsapp.app;

public class Events
{
    public static final String LOAD_AD_ADMOB = "load_ad_admob";
    public static final String LOAD_AD_ADMOB_SUCCESS = "load_ad_admob_success";
    public static final String LOAD_AD_ADMOB_FAILED = "load_ad_admob_failed";
    public static final String LOAD_AD_INMOBI = "load_ad_inmobi";
    public static final String LOAD_AD_INMOBI_SUCCESS = "load_ad_inmobi_success";
    public static final String LOAD_AD_INMOBI_FAILED = "load_ad_inmobi_failed";
}
