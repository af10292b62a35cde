package com.ixdavan.airlertliveboard;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_message_row = 0x7f07007d;
        public static int bg_offline_chip = 0x7f07007e;
        public static int bg_airlert_logo_badge = 0x7f07007c;
        public static int airlert_logo_badge = 0x7f070078;
        public static int airlert_mat_outline = 0x7f070079;
        public static int airlert_badge = 0x7f070077;
        public static int bg_return_board_btn = 0x7f07007f;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int ic_stat_airlert = 0x7f0700a0;
    }

    public static final class menu {
        private menu() {}

        public static int live_board_menu = 0x7f0d0000;
        public static int live_web_menu = 0x7f0d0001;
    }

    public static final class layout {
        private layout() {}

        public static int activity_live_board = 0x7f0b001d;
        public static int activity_setup = 0x7f0b0020;
        public static int activity_diag = 0x7f0b001c;
        public static int activity_live_web = 0x7f0b001e;
        public static int activity_pair_portal = 0x7f0b001f;
        public static int item_message = 0x7f0b0033;
    }

    /** IDs referenced by Java/XML. */
    public static final class id {
        private id() {}

        // Live board
        public static int toolbar = 0x7f08020b;
        public static int hubName = 0x7f0800f9;
        public static int brandTitle = 0x7f08006f;
        public static int logoBadge = 0x7f080117;
        public static int offlineNoticeBar = 0x7f08016d;
        public static int statusBar = 0x7f0801df;
        public static int statusText = 0x7f0801e0;
        public static int progress = 0x7f080196;
        public static int messageList = 0x7f080134;
        public static int emptyText = 0x7f0800cf;

        public static int action_change_key = 0x7f08003b;
        public static int action_diag = 0x7f080040;
        public static int action_simple_feed = 0x7f08004d;
        public static int action_full_board = 0x7f080042;
        public static int action_rebridge = 0x7f08004a;
        public static int action_saved_messages = 0x7f08004c;
        public static int action_reload = 0x7f08004b;
        public static int action_debug_snapshot = 0x7f08003f;
        public static int action_check_update = 0x7f08003c;
        public static int action_open_apk_download = 0x7f080049;

        // Message row
        public static int severity = 0x7f0801bd;
        public static int messageBody = 0x7f080133;
        public static int metaLine = 0x7f080135;

        // Diag
        public static int diagBody = 0x7f0800b4;
        public static int btnRefreshDiag = 0x7f08007d;
        public static int btnHealthReport = 0x7f080077;

        // WebView container
        public static int webView = 0x7f080229;

        public static int btnClosePair = 0x7f080075;
        public static int pairWebView = 0x7f080186;
        public static int btnReturnBoard = 0x7f08007e;
        public static int btnBackLive = 0x7f080072;
        public static int offlinePanel = 0x7f08016e;
        public static int offlineTitle = 0x7f080170;
        public static int offlineSubtitle = 0x7f08016f;
        public static int offlineAccount = 0x7f08016a;
        public static int offlineList = 0x7f08016c;
        public static int btnMenu = 0x7f080078;
        public static int btnOfflineRetry = 0x7f08007b;
        public static int offlineEmpty = 0x7f08016b;
        public static int btnOfflineBoard = 0x7f080079;
        public static int btnOfflineMsgCentre = 0x7f08007a;
        public static int btnOfflineSettings = 0x7f08007c;
        public static int subtitleBar = 0x7f0801e5;

        public static int btnAutoFill = 0x7f080071;
        public static int btnCreateDevice = 0x7f080076;
        public static int btnReusePrevious = 0x7f08007f;

        // Setup
        public static int inputKeyId = 0x7f080104;
        public static int inputSecret = 0x7f080105;
        public static int btnSave = 0x7f080080;
        public static int btnClear = 0x7f080074;

        public static int swipeRefresh = 0x7f0801e7;
        public static int btnArcStatus = 0x7f080070;
        public static int btnCheckUpdate = 0x7f080073;
        public static int pairStatus = 0x7f080185;
        public static int savedAccountsHost = 0x7f0801a6;
        public static int savedAccountsLabel = 0x7f0801a7;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f100022;
        public static int offline_empty_msg_centre = 0x7f1000b1;
        public static int live_title = 0x7f100047;
        public static int live_empty = 0x7f100045;
        public static int offline_notice_prefix = 0x7f1000b2;
        public static int live_refreshing = 0x7f100046;
        public static int menu_change_key = 0x7f10006e;
        public static int menu_saved_messages = 0x7f10006f;
        public static int menu_settings_account = 0x7f100070;
        public static int menu_simple_feed = 0x7f100071;

        public static int offline_empty = 0x7f1000b0;
        public static int offline_tab_msg_centre = 0x7f1000b7;
        public static int offline_tab_settings = 0x7f1000b8;
        public static int offline_tab_board = 0x7f1000b6;
        public static int offline_retry = 0x7f1000b5;
        public static int offline_panel_title = 0x7f1000b4;
        public static int offline_panel_subtitle = 0x7f1000b3;

        // Setup
        public static int hint_key_id = 0x7f100041;
        public static int hint_secret = 0x7f100042;
        public static int action_save_and_open = 0x7f100020;
        public static int action_clear_key = 0x7f10001d;
        public static int action_cancel = 0x7f10001c;
        public static int setup_title = 0x7f1000ca;
        public static int setup_subtitle = 0x7f1000c9;
        public static int setup_pair_for_user = 0x7f1000c7;
        public static int setup_saved_accounts = 0x7f1000c8;
        public static int setup_open_saved_account = 0x7f1000c6;
        public static int action_autofill_code = 0x7f10001b;
        public static int action_create_device_code = 0x7f10001e;
        public static int action_reuse_previous_device = 0x7f10001f;
        public static int autofill_dialog_title = 0x7f100026;
        public static int autofill_dialog_hint = 0x7f100025;
        public static int autofill_checking = 0x7f100024;
        public static int autofill_no_token = 0x7f100027;

        public static int status_checking = 0x7f1000ce;

        // Errors
        public static int error_missing_fields = 0x7f10003c;
        public static int error_auth_failed = 0x7f10003a;

        public static int pair_portal_title = 0x7f1000bc;
        public static int pair_portal_hint = 0x7f1000b9;
        public static int pair_portal_resuming = 0x7f1000ba;
        public static int pair_portal_sign_in = 0x7f1000bb;
    }

    public static final class color {
        private color() {}

        public static int white = 0x7f05030f;
        public static int airlert_board_bg = 0x7f05001b;
        public static int airlert_navy = 0x7f050020;
        public static int airlert_ink = 0x7f05001f;
        public static int airlert_sand = 0x7f050021;
        public static int airlert_brand_blue = 0x7f05001c;
        public static int airlert_teal = 0x7f050022;
        public static int airlert_info = 0x7f05001e;
        public static int airlert_warning = 0x7f050023;
        public static int airlert_critical = 0x7f05001d;
        public static int ic_launcher_background = 0x7f050068;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f130000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_AIRlertLiveBoard = 0x7f11020b;
    }
}
