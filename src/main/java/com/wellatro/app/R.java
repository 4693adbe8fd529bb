package com.wellatro.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int widget_accent = 2131034212;
        public static int widget_card_bg = 2131034213;
        public static int widget_card_stroke = 2131034214;
        public static int widget_pill_bg = 2131034215;
        public static int widget_text_primary = 2131034216;
        public static int widget_text_secondary = 2131034217;
        public static int widget_text_subtle = 2131034218;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_shortcut_drafts = 2131165298;
        public static int ic_shortcut_new_record = 2131165299;
        public static int ic_shortcut_ocr_bill = 2131165300;
        public static int ic_shortcut_smart_bill = 2131165301;
        public static int ic_tile_quick_bill = 2131165302;
        public static int launch_background = 2131165303;
        public static int widget_badge_bg = 2131165320;
        public static int widget_card_bg = 2131165321;
        public static int widget_pill_bg = 2131165322;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_bar_add_btn = 2131230915;
        public static int widget_bar_book = 2131230916;
        public static int widget_bar_expense = 2131230917;
        public static int widget_bar_income = 2131230918;
        public static int widget_bar_root = 2131230919;
        public static int widget_bar_today = 2131230920;
        public static int widget_quick_label = 2131230921;
        public static int widget_quick_plus = 2131230922;
        public static int widget_quick_root = 2131230923;
        public static int widget_smart_badge = 2131230924;
        public static int widget_smart_btn_add = 2131230925;
        public static int widget_smart_btn_ocr = 2131230926;
        public static int widget_smart_btn_text = 2131230927;
        public static int widget_smart_root = 2131230928;
        public static int widget_smart_title = 2131230929;
        public static int widget_summary_add_btn = 2131230930;
        public static int widget_summary_balance_value = 2131230931;
        public static int widget_summary_expense_label = 2131230932;
        public static int widget_summary_expense_value = 2131230933;
        public static int widget_summary_header = 2131230934;
        public static int widget_summary_income_value = 2131230935;
        public static int widget_summary_root = 2131230936;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_month_bar = 2131427369;
        public static int widget_month_summary = 2131427370;
        public static int widget_quick_add = 2131427371;
        public static int widget_smart_quick = 2131427372;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 2131558427;
        public static int accessibility_service_label = 2131558428;
        public static int accessibility_service_summary = 2131558429;
        public static int app_name = 2131558431;
        public static int autobill_prompt_channel_description = 2131558432;
        public static int autobill_prompt_channel_name = 2131558433;
        public static int notification_listener_service_label = 2131558459;
        public static int process_text_tally_bill = 2131558460;
        public static int shortcut_drafts_long = 2131558462;
        public static int shortcut_drafts_short = 2131558463;
        public static int shortcut_new_record_long = 2131558464;
        public static int shortcut_new_record_short = 2131558465;
        public static int shortcut_ocr_bill_long = 2131558466;
        public static int shortcut_ocr_bill_short = 2131558467;
        public static int shortcut_smart_bill_long = 2131558468;
        public static int shortcut_smart_bill_short = 2131558469;
        public static int tile_quick_bill_label = 2131558471;
        public static int widget_month_bar_desc = 2131558472;
        public static int widget_month_bar_label = 2131558473;
        public static int widget_month_summary_desc = 2131558474;
        public static int widget_month_summary_label = 2131558475;
        public static int widget_quick_add_desc = 2131558476;
        public static int widget_quick_add_label = 2131558477;
        public static int widget_smart_quick_btn_add = 2131558478;
        public static int widget_smart_quick_btn_ocr = 2131558479;
        public static int widget_smart_quick_btn_text = 2131558480;
        public static int widget_smart_quick_desc = 2131558481;
        public static int widget_smart_quick_label = 2131558482;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624097;
        public static int NormalTheme = 2131624098;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131755008;
        public static int backup_rules = 2131755009;
        public static int data_extraction_rules = 2131755010;
        public static int file_paths = 2131755011;
        public static int shortcuts = 2131755012;
        public static int widget_info_month_bar = 2131755013;
        public static int widget_info_month_summary = 2131755014;
        public static int widget_info_quick_add = 2131755015;
        public static int widget_info_smart_quick = 2131755016;

        private xml() {
        }
    }
}
