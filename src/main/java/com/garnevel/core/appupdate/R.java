package com.garnevel.core.appupdate;

public final class R {

    private R() {}

    public static final class drawable {
        public static int khaid_mark = 2131230855;

        private drawable() {}
    }

    public static final class plurals {
        public static int appupdate_reminder_laters_left = 2131689472;

        private plurals() {}
    }

    public static final class string {
        public static int appupdate_action_continue_for_now = 2131825979;
        public static int appupdate_action_update = 2131825980;
        public static int appupdate_app_info = 2131825981;
        public static int appupdate_available_title = 2131820842;
        public static int appupdate_badge_label = 2131820843;
        public static int appupdate_badge_progress = 2131820844;
        public static int appupdate_cancel = 2131820845;
        public static int appupdate_check = 2131825982;
        public static int appupdate_check_failed = 2131820846;
        public static int appupdate_check_failed_reason = 2131820847;
        public static int appupdate_check_google_play = 2131820848;
        public static int appupdate_check_now = 2131820849;
        public static int appupdate_check_short = 2131820850;
        public static int appupdate_close = 2131825983;
        public static int appupdate_close_help = 2131820851;
        public static int appupdate_confirm_body = 2131820852;
        public static int appupdate_confirm_title = 2131820853;
        public static int appupdate_continue_for_now = 2131820854;
        public static int appupdate_continue_for_now_hint = 2131820855;
        public static int appupdate_device_block_help = 2131820856;
        public static int appupdate_download_apk = 2131825984;
        public static int appupdate_download_fresh_apk = 2131820857;
        public static int appupdate_downloading = 2131820858;
        public static int appupdate_downloading_indeterminate = 2131820859;
        public static int appupdate_failed = 2131820860;
        public static int appupdate_google_play = 2131825985;
        public static int appupdate_install_confirmation_help = 2131820861;
        public static int appupdate_install_failed = 2131820862;
        public static int appupdate_installing = 2131820863;
        public static int appupdate_khaid_brand = 2131820864;
        public static int appupdate_khaid_checking = 2131820865;
        public static int appupdate_khaid_footer_version = 2131820866;
        public static int appupdate_khaid_install_notice = 2131820867;
        public static int appupdate_khaid_on_device = 2131820868;
        public static int appupdate_khaid_required_label = 2131820869;
        public static int appupdate_khaid_required_title = 2131820870;
        public static int appupdate_khaid_strip_required_next = 2131820871;
        public static int appupdate_khaid_strip_title = 2131820872;
        public static int appupdate_khaid_strip_update = 2131825986;
        public static int appupdate_later = 2131820873;
        public static int appupdate_link_unavailable = 2131820874;
        public static int appupdate_now = 2131825987;
        public static int appupdate_offline_notice = 2131820875;
        public static int appupdate_open_app_info = 2131820876;
        public static int appupdate_open_permission_settings = 2131820877;
        public static int appupdate_optional_available = 2131820878;
        public static int appupdate_permission_blocked = 2131820879;
        public static int appupdate_permission_help = 2131820880;
        public static int appupdate_permission_settings = 2131825988;
        public static int appupdate_play_available = 2131820881;
        public static int appupdate_play_help = 2131820882;
        public static int appupdate_play_ready = 2131820883;
        public static int appupdate_play_restart = 2131820884;
        public static int appupdate_recovery_button = 2131825989;
        public static int appupdate_recovery_title = 2131820885;
        public static int appupdate_reinstall_warning = 2131820886;
        public static int appupdate_reminder_last_body = 2131820887;
        public static int appupdate_reminder_last_title = 2131820888;
        public static int appupdate_reminder_none_left_body = 2131820889;
        public static int appupdate_reminder_none_left_title = 2131820890;
        public static int appupdate_required_after_laters = 2131820891;
        public static int appupdate_required_available = 2131820892;
        public static int appupdate_required_body = 2131820893;
        public static int appupdate_required_title = 2131820894;
        public static int appupdate_retry = 2131820895;
        public static int appupdate_settings_unavailable = 2131820896;
        public static int appupdate_up_to_date = 2131820897;
        public static int appupdate_update = 2131820898;
        public static int appupdate_update_now = 2131820899;
        public static int appupdate_version_label = 2131820900;
        public static int appupdate_whats_new = 2131820901;
        public static int keep_this_version = 2131825990;

        private string() {}
    }
}
