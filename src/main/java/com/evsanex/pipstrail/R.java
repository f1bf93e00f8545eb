package com.evsanex.pipstrail;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int pips_bg = 2130837510;

        public static int pips_red = 2130837511;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;

        public static int apps_hint = 2131296258;

        public static int apps_title = 2131296259;

        public static int caption = 2131296267;

        public static int distracting = 2131296268;

        public static int how1 = 2131296269;

        public static int how2 = 2131296270;

        public static int how3 = 2131296271;

        public static int how_title = 2131296272;

        public static int key_kinks = 2131296273;

        public static int key_loops = 2131296274;

        public static int key_straight = 2131296275;

        public static int loading = 2131296276;

        public static int neutral = 2131296277;

        public static int no_data = 2131296278;

        public static int perm_body = 2131296279;

        public static int perm_button = 2131296280;

        public static int perm_title = 2131296281;

        public static int pickups = 2131296282;

        public static int privacy = 2131296283;

        public static int productive = 2131296284;

        public static int save = 2131296285;

        public static int save_old_android = 2131296286;

        public static int saved = 2131296287;

        public static int screen = 2131296288;

        public static int share = 2131296289;

        public static int subtitle = 2131296291;

        public static int top = 2131296292;

        public static int window_title = 2131296293;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PipsTrail = 2131361797;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131492864;
    }
}
