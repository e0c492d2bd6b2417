package com.alvolor.switchinspect.lite;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
        public static int bg_soft = 0x7f010001;
        public static int bg_tint = 0x7f010002;
        public static int blue = 0x7f010003;
        public static int blue_ink = 0x7f010004;
        public static int blue_soft = 0x7f010005;
        public static int card = 0x7f010006;
        public static int danger = 0x7f010007;
        public static int danger_ink = 0x7f010008;
        public static int danger_soft = 0x7f010009;
        public static int header = 0x7f01000a;
        public static int header_ink = 0x7f01000b;
        public static int ic_launcher_background = 0x7f01000c;
        public static int ink = 0x7f01000d;
        public static int ink2 = 0x7f01000e;
        public static int ink3 = 0x7f01000f;
        public static int line = 0x7f010010;
        public static int line_strong = 0x7f010011;
        public static int ok = 0x7f010012;
        public static int ok_soft = 0x7f010013;
        public static int sky = 0x7f010014;
        public static int sky_ink = 0x7f010015;
        public static int sky_soft = 0x7f010016;
        public static int warn = 0x7f010017;
        public static int warn_soft = 0x7f010018;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn = 0x7f020000;
        public static int bg_btn_ghost = 0x7f020001;
        public static int bg_card = 0x7f020002;
        public static int bg_chip = 0x7f020003;
        public static int bg_dialog = 0x7f020004;
        public static int bg_field = 0x7f020005;
        public static int bg_field_focus = 0x7f020006;
        public static int bg_header = 0x7f020007;
        public static int bg_input = 0x7f020008;
        public static int bg_mini = 0x7f020009;
        public static int bg_nav_on = 0x7f02000a;
        public static int bg_panel = 0x7f02000b;
        public static int bg_pill = 0x7f02000c;
        public static int bg_soft_btn = 0x7f02000d;
        public static int bg_table = 0x7f02000e;
        public static int bg_tag = 0x7f02000f;
        public static int bg_tag_bad = 0x7f020010;
        public static int bg_tag_ok = 0x7f020011;
        public static int ic_launcher_foreground = 0x7f020012;
        public static int ic_logo_full = 0x7f020013;
        public static int ic_logo_tint = 0x7f020014;
        public static int ic_tab_arp = 0x7f020015;
        public static int ic_tab_device = 0x7f020016;
        public static int ic_tab_locate = 0x7f020017;
        public static int ic_tab_settings = 0x7f020018;
        public static int ic_tab_tools = 0x7f020019;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int slogan = 0x7f040001;
    }

    public static final class style {
        private style() {}
        public static int Theme_PisteLite = 0x7f050000;
    }
}
