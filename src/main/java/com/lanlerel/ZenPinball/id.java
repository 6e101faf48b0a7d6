/*
 * Build-wide constants and static settings: feature flags for third-party integrations, all false,
 * static id and key strings, and notification icon ids copied from the R wrapper.
 */
package com.lanlerel.ZenPinball;

public class id {

    public static final boolean FACEBOOK_ENABLED    = false;
    public static final boolean Kiip_ENABLED        = false;
    public static final boolean ZEN_AD_SYSTEM_ENABLED  = false;
    public static final boolean MediaBrix_ENABLED   = false;
    public static final boolean PLAYHAVEN_ENABLED   = false;
    public static final boolean AdColony_ENABLED    = false;
    public static final boolean SupersonicAds_ENABLED = false;  //check if there is Android implementation
    public static final boolean TapJoy_ENABLED      = false;    //check if there is Android implementation

    public static final boolean USE_OLD_SWARM = false;


    /**
     * Each new instance adds the suffix to swarm_key again and adds 1 to swarm_id; both are
     * static, so all code sees the change.
     */
    id(){
        // The full swarm key and id are completed at construction time
        swarm_key = swarm_key + "YOUR_SWARM_KEY_SUFFIX";
        swarm_id = swarm_id + 1;
    }

    public static String app_id = "YOUR_APP_ID";
    public static String flurry_id = "YOUR_FLURRY_ID";

    public static String swarm_key = "YOUR_SWARM_KEY";

    public static String pending_action = "com.lanlerel.ZenPinball:PendingAction";

    /**
     * Copied once when the class loads, so later changes to R's non-final fields do not show up
     * here.
     */
    public static final int NOTIFICATION_ICON_LARGE	= R.drawable.notification_icon_large;
    public static final int NOTIFICATION_ICON_SMALL	= R.drawable.notification_icon_small;


    public static String ph_token = "YOUR_PH_TOKEN";
    public static String ph_secret = "YOUR_PH_SECRET";

    public static String google_projectNumber = "YOUR_GOOGLE_PROJECT_NUMBER";
    public static int swarm_id		= 0;

}
