package com.quanoza.cmd_webview;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_baseline_chevron_left_24 = 0x7f0700b7;
        public static int ic_baseline_chevron_right_24 = 0x7f0700b8;
        public static int ic_baseline_home_24 = 0x7f0700b9;
        public static int ic_baseline_open_in_browser_24 = 0x7f0700ba;
        public static int ic_baseline_power_settings_new_24 = 0x7f0700bb;
        public static int ic_baseline_refresh_24 = 0x7f0700bc;
        public static int upgrade = 0x7f070109;
    }

    public static final class id {
        private id() {}

        public static int bar_pak = 0x7f080049;
        public static int frameLayout = 0x7f0800b9;
        public static int iv_back = 0x7f0800d5;
        public static int iv_close_top = 0x7f0800d6;
        public static int iv_forward = 0x7f0800d8;
        public static int iv_home = 0x7f0800da;
        public static int iv_link = 0x7f0800db;
        public static int iv_power = 0x7f0800e0;
        public static int iv_refresh = 0x7f0800e1;
        public static int layout_browser = 0x7f0800e4;
        public static int layout_browser_switch = 0x7f0800e5;
        public static int line_web_btn = 0x7f0800ef;
        public static int progressBar = 0x7f080114;
        public static int tv_pak = 0x7f080187;
        public static int webView = 0x7f0801a2;
    }

    public static final class layout {
        private layout() {}

        public static int activity_browser = 0x7f0b001c;
        public static int activity_browser_switch = 0x7f0b001d;
        public static int activity_upgrade = 0x7f0b001e;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int iv_back = 0x7f0e015e;
        public static int iv_close = 0x7f0e015f;
        public static int iv_forward = 0x7f0e0160;
        public static int iv_home = 0x7f0e0161;
        public static int iv_link = 0x7f0e0162;
        public static int iv_power = 0x7f0e0163;
        public static int iv_refresh = 0x7f0e0164;
        public static int tv_pak = 0x7f0e016b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0008;
    }
}
