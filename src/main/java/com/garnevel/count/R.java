package com.garnevel.count;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher       = 2131623938;
        public static int ic_launcher_round = 2131623939;
        private mipmap() {}
    }

    public static final class drawable {
        public static int khaid_app_mark              = 2131230853;
        public static int ic_launcher_background      = 2131230850;
        public static int ic_launcher_foreground      = 2131230851;
        public static int ic_launcher_monochrome      = 2131230852;
        private drawable() {}
    }

    public static final class string {
        public static int conflict_abandon              = 2131821273;
        public static int conflict_abandon_body         = 2131821274;
        public static int conflict_action_abandon       = 2131821275;
        public static int conflict_add                  = 2131821276;
        public static int conflict_add_body             = 2131821277;
        public static int conflict_choose               = 2131821278;
        public static int conflict_col_item             = 2131821279;
        public static int conflict_col_posted           = 2131821280;
        public static int conflict_col_yours            = 2131821281;
        public static int conflict_more                 = 2131821282;
        public static int conflict_not_now              = 2131821283;
        public static int conflict_note                 = 2131821284;
        public static int conflict_override             = 2131821285;
        public static int conflict_override_body        = 2131821286;
        public static int conflict_question             = 2131821287;
        public static int conflict_submitted            = 2131821288;
        public static int conflict_title                = 2131821289;
        public static int count_cancel                  = 2131821448;
        public static int count_discontinued_badge      = 2131821449;
        public static int count_dismiss_notice          = 2131821450;
        public static int count_early_banner            = 2131821451;
        public static int count_early_chip              = 2131821452;
        public static int count_finish                  = 2131821453;
        public static int count_finish_body             = 2131821454;
        public static int count_finish_early_body       = 2131821455;
        public static int count_finish_early_ready_body = 2131821456;
        public static int count_finish_title            = 2131821457;
        public static int count_later_count_exists      = 2131821458;
        public static int count_left_out_anyway         = 2131821459;
        public static int count_left_out_chip           = 2131821460;
        public static int count_new_item_code_exists    = 2131821461;
        public static int count_rollback_counted_now    = 2131821462;
        public static int count_rollback_details        = 2131821463;
        public static int count_rollback_moved_since    = 2131821464;
        public static int count_rollback_offline        = 2131821465;
        public static int count_rollback_stock_at_close = 2131821466;
        public static int count_scan_discontinued       = 2131821467;
        public static int count_scan_discontinued_detail = 2131821468;
        public static int count_scan_left_out           = 2131821469;
        public static int count_scan_left_out_detail    = 2131821470;
        public static int count_scan_trashed            = 2131821471;
        public static int count_scan_trashed_detail     = 2131821472;
        public static int count_update_checking         = 2131821473;
        public static int day_list_and                  = 2131821572;
        public static int held_add                      = 2131821792;
        public static int held_by_where                 = 2131821793;
        public static int held_counted                  = 2131821794;
        public static int held_discard                  = 2131821795;
        public static int held_discard_body             = 2131821796;
        public static int held_discard_title            = 2131821797;
        public static int held_duration_days            = 2131821798;
        public static int held_duration_hours           = 2131821799;
        public static int held_empty                    = 2131821800;
        public static int held_for_close                = 2131821801;
        public static int held_items                    = 2131821802;
        public static int held_items_value              = 2131821803;
        public static int held_keeps_adding             = 2131821804;
        public static int held_kept                     = 2131821805;
        public static int held_kept_value               = 2131821806;
        public static int held_no_location              = 2131821807;
        public static int held_post                     = 2131821808;
        public static int held_post_after               = 2131821809;
        public static int held_ready                    = 2131821810;
        public static int held_ready_in                 = 2131821811;
        public static int held_timeline_close           = 2131821812;
        public static int held_timeline_counted         = 2131821813;
        public static int held_timeline_now             = 2131821814;
        public static int held_title                    = 2131821815;
        public static int held_waiting                  = 2131821816;
        public static int join_chip                     = 2131821856;
        public static int launcher_label                = 2131822536;
        public static int mode_early_body               = 2131824119;
        public static int mode_early_tag                = 2131824120;
        public static int mode_early_title              = 2131824121;
        public static int mode_late_body                = 2131824122;
        public static int mode_late_tag                 = 2131824123;
        public static int mode_late_title               = 2131824124;
        public static int mode_now_body                 = 2131824125;
        public static int mode_now_tag                  = 2131824126;
        public static int mode_now_title                = 2131824127;
        public static int overlap_abandon               = 2131824485;
        public static int overlap_abandon_detail        = 2131824486;
        public static int overlap_add                   = 2131824487;
        public static int overlap_add_detail            = 2131824488;
        public static int overlap_body                  = 2131824489;
        public static int overlap_confirm_abandon       = 2131824490;
        public static int overlap_confirm_add           = 2131824491;
        public static int overlap_confirm_override      = 2131824492;
        public static int overlap_not_now               = 2131824493;
        public static int overlap_note                  = 2131824494;
        public static int overlap_override              = 2131824495;
        public static int overlap_override_detail       = 2131824496;
        public static int overlap_question              = 2131824497;
        public static int overlap_title                 = 2131824498;
        public static int pin_caption                   = 2131824547;
        public static int pin_checking                  = 2131824548;
        public static int pin_continue_unattributed     = 2131824549;
        public static int pin_locked                    = 2131824550;
        public static int pin_not_provisioned           = 2131824551;
        public static int pin_title                     = 2131824552;
        public static int pin_tries_left                = 2131824553;
        public static int pin_unreachable               = 2131824554;
        public static int post_below_zero               = 2131824597;
        public static int post_button                   = 2131824598;
        public static int post_check_failed             = 2131824599;
        public static int post_checking                 = 2131824600;
        public static int post_close_heading            = 2131824601;
        public static int post_done_button              = 2131824602;
        public static int post_header_close             = 2131824603;
        public static int post_header_line              = 2131824604;
        public static int post_in                       = 2131824605;
        public static int post_line_counted             = 2131824606;
        public static int post_line_detail              = 2131824607;
        public static int post_out                      = 2131824608;
        public static int post_posting                  = 2131824609;
        public static int post_preview_offline          = 2131824610;
        public static int post_products                 = 2131824611;
        public static int post_ready_pill               = 2131824612;
        public static int post_retry                    = 2131824613;
        public static int post_rolled                   = 2131824614;
        public static int post_server_note              = 2131824615;
        public static int post_title                    = 2131824616;
        public static int posted_count_more             = 2131824618;
        public static int posted_done                   = 2131824619;
        public static int posted_note_body              = 2131824621;
        public static int posted_note_title             = 2131824622;
        public static int posted_subtitle               = 2131824623;
        public static int posted_title                  = 2131824624;
        public static int posted_title_sending          = 2131824625;
        public static int progress_continue             = 2131824706;
        public static int progress_eyebrow              = 2131824707;
        public static int progress_hint                 = 2131824708;
        public static int progress_title                = 2131824709;
        public static int session_counted_by            = 2131825048;
        public static int timeline_close                = 2131825851;
        public static int timeline_count                = 2131825852;
        public static int timeline_same                 = 2131825853;
        public static int total_counts                  = 2131825856;
        public static int total_products                = 2131825857;
        public static int total_to_post                 = 2131825858;

        public static int app_name                     = 2131820841;

        public static int session_back                  = 2131825043;
        public static int session_back_date_hint        = 2131825044;
        public static int session_cancel                = 2131825045;
        public static int session_close_time            = 2131825046;
        public static int session_counted_at            = 2131825047;
        public static int session_counting_for          = 2131825049;
        public static int session_counting_for_close    = 2131825050;
        public static int session_counting_for_counted_day = 2131825051;
        public static int session_counting_for_month_end = 2131825052;
        public static int session_early_hint            = 2131825053;
        public static int session_early_only_later      = 2131825054;
        public static int session_location              = 2131825055;
        public static int session_location_hint         = 2131825056;
        public static int session_note                  = 2131825057;
        public static int session_note_hint             = 2131825058;
        public static int session_now_hint              = 2131825059;
        public static int session_now_when              = 2131825060;
        public static int session_ok                    = 2131825061;
        public static int session_pick_date             = 2131825062;
        public static int session_settings              = 2131825063;
        public static int session_start                 = 2131825064;
        public static int session_start_early           = 2131825065;
        public static int session_stock_as_at           = 2131825066;
        public static int session_store_closed          = 2131825067;
        public static int session_store_closed_detail   = 2131825068;
        public static int session_this_month_end        = 2131825069;
        public static int session_time_title            = 2131825070;
        public static int session_title                 = 2131825071;
        public static int session_unattributed          = 2131825072;
        public static int setup_check_updates           = 2131825120;
        public static int start_held_banner_detail      = 2131825596;
        public static int start_held_banner_ready       = 2131825597;
        public static int start_recent_sale_now         = 2131825598;
        public static int start_separate                = 2131825599;
        public static int start_subtitle                = 2131825600;
        public static int start_suggested               = 2131825601;
        public static int start_title                   = 2131825602;
        public static int step_applied                  = 2131825616;
        public static int step_applied_detail           = 2131825617;
        public static int step_counted                  = 2131825618;
        public static int step_posted                   = 2131825619;
        public static int step_posted_detail            = 2131825620;
        public static int action_not_now                = 2131826094;
        public static int count_left_out_count_anyway   = 2131826095;
        public static int count_manual_action           = 2131826096;
        public static int count_search_action           = 2131826097;
        public static int not_live_stock                = 2131826098;
        public static int start_suggested_chip          = 2131826099;

        private string() {}
    }

    public static final class plurals {
        public static int conflict_action_add           = 2131689476;
        public static int conflict_action_override      = 2131689477;
        public static int conflict_body                 = 2131689478;
        public static int post_done                     = 2131689534;
        public static int post_done_queued              = 2131689535;
        public static int posted_subtitle_sending       = 2131689536;
        public static int progress_detail               = 2131689537;
        public static int progress_detail_today         = 2131689538;
        public static int start_held_banner             = 2131689559;
        public static int start_recent_sale             = 2131689560;
        public static int step_counted_detail           = 2131689561;
        public static int step_counted_detail_days      = 2131689562;

        private plurals() {}
    }

    public static final class style {
        public static int Theme_GarneVel                   = 2131886352;
        private style() {}
    }
}
