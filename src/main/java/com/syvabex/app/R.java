package com.syvabex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_activity = 0x7f020000;
        public static int ic_back = 0x7f020001;
        public static int ic_broadcast = 0x7f020002;
        public static int ic_check = 0x7f020003;
        public static int ic_comment = 0x7f020004;
        public static int ic_exit = 0x7f020005;
        public static int ic_expand = 0x7f020006;
        public static int ic_follow = 0x7f020007;
        public static int ic_gift = 0x7f020008;
        public static int ic_like = 0x7f020009;
        public static int ic_menu = 0x7f02000a;
        public static int ic_next = 0x7f02000b;
        public static int ic_person = 0x7f02000c;
        public static int ic_play = 0x7f02000d;
        public static int ic_settings = 0x7f02000e;
        public static int ic_stop = 0x7f02000f;
        public static int ic_support = 0x7f020010;
        public static int ic_voice = 0x7f020011;
        public static int syvabex_logo = 0x7f020012;

        private drawable() {}
    }

    public static final class style {
        public static int SyvaBexTheme = 0x7f030000;

        private style() {}
    }

    public static final class color {
        public static int syvabex_red = 0x7f010000;

        private color() {}
    }
}
