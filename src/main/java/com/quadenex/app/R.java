package com.quadenex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int lava_bg = 0x7f05005f;
        public static int lava_card = 0x7f050060;
        public static int lava_card_border = 0x7f050061;
        public static int lava_green = 0x7f050062;
        public static int lava_input_bg = 0x7f050063;
        public static int lava_orange = 0x7f050064;
        public static int lava_orange_light = 0x7f050065;
        public static int lava_red = 0x7f050066;
        public static int lava_text = 0x7f050067;
        public static int lava_text_dark = 0x7f050068;
        public static int lava_text_muted = 0x7f050069;
        public static int lava_yellow = 0x7f05006a;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_button_lava = 0x7f070079;
        public static int bg_button_secondary = 0x7f07007a;
        public static int bg_card = 0x7f07007b;
        public static int bg_input = 0x7f07007c;
        public static int bg_node_item = 0x7f07007d;
        public static int dot_selected = 0x7f07008b;
        public static int ic_notification = 0x7f07009d;
        public static int niumo = 0x7f0700db;
    }

    public static final class id {
        private id() {}

        public static int altAppButton = 0x7f080047;
        public static int altAppButtonLogin = 0x7f080048;
        public static int connectButton = 0x7f08006e;
        public static int emailInput = 0x7f08009a;
        public static int expiredBanner = 0x7f0800a4;
        public static int expiryText = 0x7f0800a5;
        public static int latencyButton = 0x7f0800d2;
        public static int loginButton = 0x7f0800dc;
        public static int loginContainer = 0x7f0800dd;
        public static int loginError = 0x7f0800de;
        public static int loginProgress = 0x7f0800df;
        public static int logoutButton = 0x7f0800e0;
        public static int mainContainer = 0x7f0800e2;
        public static int mascotView = 0x7f0800e4;
        public static int nodeBadgeText = 0x7f080127;
        public static int nodeLatencyText = 0x7f080128;
        public static int nodeListContainer = 0x7f080129;
        public static int nodeNameText = 0x7f08012a;
        public static int nodeSelectedDot = 0x7f08012b;
        public static int passwordInput = 0x7f080149;
        public static int planNameText = 0x7f080150;
        public static int refreshButton = 0x7f080159;
        public static int renewButton = 0x7f08015a;
        public static int reportButton = 0x7f08015b;
        public static int reportButtonLogin = 0x7f08015c;
        public static int statusText = 0x7f080198;
        public static int trafficProgress = 0x7f0801c3;
        public static int trafficText = 0x7f0801c4;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int item_node = 0x7f0b002f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_NiuBao = 0x7f100274;
        public static int Widget_NiuBao_Button = 0x7f100466;
        public static int Widget_NiuBao_Button_Secondary = 0x7f100467;
        public static int Widget_NiuBao_Input = 0x7f100468;
    }
}
