package com.lanlerel.ZenPinball;

/**
 * Wrapper class that provides a unified interface to access resources from
 * various constants classes.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int notification_icon             = com.lanlerel.ZenPinball.pro.R.drawable.notification_icon;
        public static int notification_icon_large       = com.lanlerel.ZenPinball.pro.R.drawable.notification_icon_large;
        public static int notification_icon_small       = com.lanlerel.ZenPinball.pro.R.drawable.notification_icon_small;

        public static int icon                          = com.lanlerel.ZenPinball.pro.R.drawable.icon;
        public static int logo                          = com.lanlerel.ZenPinball.pro.R.drawable.logo;
        public static int frame_layout_shape            = com.lanlerel.ZenPinball.pro.R.drawable.frame_layout_shape;
    }

    public static final class string {
        private string() {}
        public static int app_name                      = com.lanlerel.ZenPinball.pro.R.string.app_name;
        public static int app_id                        = com.lanlerel.ZenPinball.pro.R.string.app_id;

        public static int eula_title                    = com.lanlerel.ZenPinball.pro.R.string.eula_title;
        public static int eula_accept                   = com.lanlerel.ZenPinball.pro.R.string.eula_accept;
        public static int eula_refuse                   = com.lanlerel.ZenPinball.pro.R.string.eula_refuse;

    }
    public static final class xml {
        private xml() {}
        public static int network_security_config          = com.lanlerel.ZenPinball.pro.R.xml.network_security_config;

    }
    public static final class raw {
        private raw() {}
        public static int zen = com.lanlerel.ZenPinball.pro.R.raw.zen;
        public static int extracas = com.lanlerel.ZenPinball.pro.R.raw.extracas;
    }
}
