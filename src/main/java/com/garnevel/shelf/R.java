package com.garnevel.shelf;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230850;

        public static int ic_launcher_foreground = 2131230851;

        public static int ic_launcher_monochrome = 2131230852;

        public static int khaid_app_mark = 2131230853;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623938;

        public static int ic_launcher_round = 2131623939;
    }

    public static final class plurals {
        private plurals() {}

        public static int shelf_a11y_shelf_row = 2131689541;

        public static int shelf_actions_saved = 2131689542;

        public static int shelf_auth_expired = 2131689543;

        public static int shelf_basket_claim = 2131689544;

        public static int shelf_done_refills = 2131689545;

        public static int shelf_inspect_estimates_left = 2131689546;

        public static int shelf_inspect_queued = 2131689547;

        public static int shelf_inspect_review_tail = 2131689548;

        public static int shelf_inspect_saved = 2131689549;

        public static int shelf_n_products = 2131689550;

        public static int shelf_n_units = 2131689551;

        public static int shelf_sign_in_to_send = 2131689552;

        public static int shelf_sign_out_unsent = 2131689553;

        public static int shelf_snack_back_online = 2131689554;

        public static int shelf_tasks_for_you = 2131689555;

        public static int shelf_unsent_switch = 2131689556;

        public static int shelf_updated_minutes = 2131689557;

        public static int shelf_waiting_for_other = 2131689558;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820841;

        public static int launcher_label = 2131822536;

        public static int shelf_a11y_compartment = 2131825199;

        public static int shelf_a11y_map = 2131825200;

        public static int shelf_a11y_task = 2131825201;

        public static int shelf_about_n = 2131825202;

        public static int shelf_action_counted = 2131825203;

        public static int shelf_action_inspected = 2131825204;

        public static int shelf_action_picked = 2131825205;

        public static int shelf_action_placed = 2131825206;

        public static int shelf_action_reported = 2131825207;

        public static int shelf_alert_resolved = 2131825208;

        public static int shelf_assigned_to = 2131825209;

        public static int shelf_back = 2131825210;

        public static int shelf_back_to_today = 2131825211;

        public static int shelf_basket_bar = 2131825212;

        public static int shelf_basket_empty = 2131825213;

        public static int shelf_basket_free = 2131825214;

        public static int shelf_basket_intro = 2131825215;

        public static int shelf_basket_not_in_backroom = 2131825216;

        public static int shelf_basket_not_in_backroom_note = 2131825217;

        public static int shelf_basket_offline = 2131825218;

        public static int shelf_basket_title = 2131825219;

        public static int shelf_basket_walk = 2131825220;

        public static int shelf_basket_why = 2131825221;

        public static int shelf_basket_why_selling_down = 2131825222;

        public static int shelf_camera_off_body = 2131825223;

        public static int shelf_camera_off_title = 2131825224;

        public static int shelf_camera_open_settings = 2131825225;

        public static int shelf_check_title = 2131825226;

        public static int shelf_claim_task = 2131825227;

        public static int shelf_claimed_by = 2131825228;

        public static int shelf_claimed_by_you = 2131825229;

        public static int shelf_claimed_by_you_until = 2131825230;

        public static int shelf_close = 2131825231;

        public static int shelf_confirmed = 2131825232;

        public static int shelf_confirmed_by_store = 2131825233;

        public static int shelf_confirmed_today_n = 2131825234;

        public static int shelf_continue = 2131825235;

        public static int shelf_count_again = 2131825236;

        public static int shelf_count_everything = 2131825237;

        public static int shelf_count_once_more = 2131825238;

        public static int shelf_count_pending_body = 2131825239;

        public static int shelf_count_question = 2131825240;

        public static int shelf_count_recorded = 2131825241;

        public static int shelf_count_saved = 2131825242;

        public static int shelf_count_saved_phone = 2131825243;

        public static int shelf_count_title = 2131825244;

        public static int shelf_device = 2131825245;

        public static int shelf_dismiss = 2131825246;

        public static int shelf_dismissed = 2131825247;

        public static int shelf_done_capped = 2131825248;

        public static int shelf_done_counts_saved = 2131825249;

        public static int shelf_done_go_to_task = 2131825250;

        public static int shelf_done_hand_restocks = 2131825251;

        public static int shelf_done_inspect_more = 2131825252;

        public static int shelf_done_not_claimed = 2131825253;

        public static int shelf_done_note = 2131825254;

        public static int shelf_done_start_with = 2131825255;

        public static int shelf_done_units = 2131825256;

        public static int shelf_done_yours_already = 2131825257;

        public static int shelf_dot_empty = 2131825258;

        public static int shelf_dot_low = 2131825259;

        public static int shelf_dot_ok = 2131825260;

        public static int shelf_dot_stale = 2131825261;

        public static int shelf_every_unit = 2131825262;

        public static int shelf_finish_here_first = 2131825263;

        public static int shelf_fits_after = 2131825264;

        public static int shelf_fix_inspect_again = 2131825265;

        public static int shelf_fix_open_task = 2131825266;

        public static int shelf_fix_pick_again = 2131825267;

        public static int shelf_fix_place_again = 2131825268;

        public static int shelf_fix_recount = 2131825269;

        public static int shelf_fixture_fridge = 2131825270;

        public static int shelf_fixture_gondola = 2131825271;

        public static int shelf_from = 2131825272;

        public static int shelf_give_back = 2131825273;

        public static int shelf_give_back_body = 2131825274;

        public static int shelf_give_back_title = 2131825275;

        public static int shelf_go_back = 2131825276;

        public static int shelf_go_to_task = 2131825277;

        public static int shelf_held = 2131825278;

        public static int shelf_held_n = 2131825279;

        public static int shelf_history_empty = 2131825280;

        public static int shelf_history_note = 2131825281;

        public static int shelf_history_today = 2131825282;

        public static int shelf_holding_body = 2131825283;

        public static int shelf_holding_switch = 2131825284;

        public static int shelf_holding_title = 2131825285;

        public static int shelf_inspect_all_ok = 2131825286;

        public static int shelf_inspect_bar_hint = 2131825287;

        public static int shelf_inspect_cached = 2131825288;

        public static int shelf_inspect_counted = 2131825289;

        public static int shelf_inspect_counted_at = 2131825290;

        public static int shelf_inspect_counted_at_by = 2131825291;

        public static int shelf_inspect_counted_now = 2131825292;

        public static int shelf_inspect_discontinued = 2131825293;

        public static int shelf_inspect_empty = 2131825294;

        public static int shelf_inspect_entry = 2131825295;

        public static int shelf_inspect_estimate = 2131825296;

        public static int shelf_inspect_estimate_note = 2131825297;

        public static int shelf_inspect_fewer = 2131825298;

        public static int shelf_inspect_fits_target = 2131825299;

        public static int shelf_inspect_full = 2131825300;

        public static int shelf_inspect_intro = 2131825301;

        public static int shelf_inspect_more = 2131825302;

        public static int shelf_inspect_no_change = 2131825303;

        public static int shelf_inspect_no_plan = 2131825304;

        public static int shelf_inspect_on_shelf_now = 2131825305;

        public static int shelf_inspect_same = 2131825306;

        public static int shelf_inspect_save_n = 2131825307;

        public static int shelf_inspect_scan_hint = 2131825308;

        public static int shelf_inspect_shelf_summary = 2131825309;

        public static int shelf_inspect_shelf_title = 2131825310;

        public static int shelf_inspect_title = 2131825311;

        public static int shelf_inspect_type_number = 2131825312;

        public static int shelf_inspect_we_last_knew = 2131825313;

        public static int shelf_inspect_why_fewer = 2131825314;

        public static int shelf_inspect_why_more = 2131825315;

        public static int shelf_keep_signed_in = 2131825316;

        public static int shelf_keep_task = 2131825317;

        public static int shelf_key_clear = 2131825318;

        public static int shelf_key_delete = 2131825319;

        public static int shelf_kind_check = 2131825320;

        public static int shelf_kind_clear = 2131825321;

        public static int shelf_kind_move = 2131825322;

        public static int shelf_kind_place = 2131825323;

        public static int shelf_language = 2131825324;

        public static int shelf_leftover_back = 2131825325;

        public static int shelf_leftover_damaged = 2131825326;

        public static int shelf_leftover_other_shelf = 2131825327;

        public static int shelf_lock = 2131825328;

        public static int shelf_loose = 2131825329;

        public static int shelf_lost_claim_note = 2131825330;

        public static int shelf_manual_code = 2131826189;

        public static int shelf_manual_code_hint = 2131826190;

        public static int shelf_me = 2131825331;

        public static int shelf_moved = 2131825332;

        public static int shelf_moved_value = 2131825333;

        public static int shelf_msg_already_at_target = 2131825334;

        public static int shelf_msg_already_picked = 2131825335;

        public static int shelf_msg_capped_to_target = 2131825336;

        public static int shelf_msg_claim_first = 2131825337;

        public static int shelf_msg_claim_needs_connection = 2131825338;

        public static int shelf_msg_claimed_by_other = 2131825339;

        public static int shelf_msg_holding_goods = 2131825340;

        public static int shelf_msg_incompatible_ambient = 2131825341;

        public static int shelf_msg_incompatible_chilled = 2131825342;

        public static int shelf_msg_incompatible_frozen = 2131825343;

        public static int shelf_msg_insufficient_source = 2131825344;

        public static int shelf_msg_invalid = 2131825345;

        public static int shelf_msg_lease_expired = 2131825346;

        public static int shelf_msg_leftover_needs_route = 2131825347;

        public static int shelf_msg_location_not_found = 2131825348;

        public static int shelf_msg_location_retired = 2131825349;

        public static int shelf_msg_more_than_picked = 2131825350;

        public static int shelf_msg_needs_review = 2131825351;

        public static int shelf_msg_no_source = 2131825352;

        public static int shelf_msg_not_allowed = 2131825353;

        public static int shelf_msg_not_your_task = 2131825354;

        public static int shelf_msg_over_capacity = 2131825355;

        public static int shelf_msg_partial_needs_reason = 2131825356;

        public static int shelf_msg_pick_first = 2131825357;

        public static int shelf_msg_task_closed = 2131825358;

        public static int shelf_msg_task_not_found = 2131825359;

        public static int shelf_msg_unknown = 2131825360;

        public static int shelf_msg_version_changed = 2131825361;

        public static int shelf_msg_wrong_location = 2131825362;

        public static int shelf_my_history = 2131825363;

        public static int shelf_n_fewer = 2131825364;

        public static int shelf_n_more = 2131825365;

        public static int shelf_n_of_m = 2131825366;

        public static int shelf_needs_you = 2131825367;

        public static int shelf_needs_you_n = 2131825368;

        public static int shelf_next_in = 2131825369;

        public static int shelf_no_store = 2131825370;

        public static int shelf_not_complete_yet = 2131825371;

        public static int shelf_nothing_needs_you = 2131825372;

        public static int shelf_nothing_waiting = 2131825373;

        public static int shelf_of_picked = 2131825374;

        public static int shelf_offline = 2131825375;

        public static int shelf_offline_body = 2131825376;

        public static int shelf_offline_title = 2131825377;

        public static int shelf_on_shelf = 2131825378;

        public static int shelf_one_fewer = 2131825379;

        public static int shelf_one_more = 2131825380;

        public static int shelf_one_pack_fewer = 2131825381;

        public static int shelf_one_pack_more = 2131825382;

        public static int shelf_online = 2131825383;

        public static int shelf_only_assigned_stores = 2131825384;

        public static int shelf_open_sync = 2131825385;

        public static int shelf_packs_of = 2131825386;

        public static int shelf_pending_sync = 2131825387;

        public static int shelf_pick_question = 2131825388;

        public static int shelf_pick_reason_bin_short = 2131825389;

        public static int shelf_pick_reason_damaged = 2131825390;

        public static int shelf_pick_reason_expired = 2131825391;

        public static int shelf_pick_reason_not_found = 2131825392;

        public static int shelf_pick_reason_other = 2131825393;

        public static int shelf_pick_short_note = 2131825394;

        public static int shelf_pick_title = 2131825395;

        public static int shelf_pick_why = 2131825396;

        public static int shelf_pick_zero_note = 2131825397;

        public static int shelf_picked_n = 2131825398;

        public static int shelf_pin_title = 2131825399;

        public static int shelf_place_count_note = 2131825400;

        public static int shelf_place_on = 2131825401;

        public static int shelf_place_question = 2131825402;

        public static int shelf_placed = 2131825403;

        public static int shelf_placed_n = 2131825404;

        public static int shelf_placed_n_route = 2131825405;

        public static int shelf_placed_stays = 2131825406;

        public static int shelf_product_unknown_offline = 2131825407;

        public static int shelf_reason_confirmed_empty = 2131825408;

        public static int shelf_reason_estimated_low = 2131825409;

        public static int shelf_reason_generic = 2131825410;

        public static int shelf_reason_low_confidence = 2131825411;

        public static int shelf_reason_no_source = 2131825412;

        public static int shelf_reason_partial_remainder = 2131825413;

        public static int shelf_reason_recount = 2131825414;

        public static int shelf_reason_sell_down_finished = 2131825415;

        public static int shelf_reason_selling_down = 2131825416;

        public static int shelf_reason_staff_reported = 2131825417;

        public static int shelf_reason_successor_switched = 2131825418;

        public static int shelf_receipt = 2131825419;

        public static int shelf_recount_note = 2131825420;

        public static int shelf_remember_store = 2131825421;

        public static int shelf_report_another = 2131825422;

        public static int shelf_report_count = 2131825423;

        public static int shelf_report_count_sub = 2131825424;

        public static int shelf_report_done = 2131825425;

        public static int shelf_report_done_counted = 2131825426;

        public static int shelf_report_done_empty = 2131825427;

        public static int shelf_report_empty = 2131825428;

        public static int shelf_report_empty_sub = 2131825429;

        public static int shelf_report_intro = 2131825430;

        public static int shelf_report_kind_empty = 2131825431;

        public static int shelf_report_kind_low = 2131825432;

        public static int shelf_report_kind_refill = 2131825433;

        public static int shelf_report_low = 2131825434;

        public static int shelf_report_low_sub = 2131825435;

        public static int shelf_report_queued = 2131825436;

        public static int shelf_report_refill = 2131825437;

        public static int shelf_report_refill_sub = 2131825438;

        public static int shelf_report_scan_hint = 2131825439;

        public static int shelf_report_tab = 2131825440;

        public static int shelf_report_title = 2131825441;

        public static int shelf_report_unverified = 2131825442;

        public static int shelf_retry_now = 2131825443;

        public static int shelf_right_shelf = 2131825444;

        public static int shelf_role_staff = 2131825445;

        public static int shelf_route = 2131825446;

        public static int shelf_route_check = 2131825447;

        public static int shelf_save_count = 2131825448;

        public static int shelf_saved_for_supervisor = 2131825449;

        public static int shelf_saved_try = 2131825450;

        public static int shelf_scan_a_shelf = 2131825451;

        public static int shelf_scan_bin_to_start = 2131825452;

        public static int shelf_scan_destination_hint = 2131825453;

        public static int shelf_scan_duplicate = 2131825454;

        public static int shelf_scan_entry_sub = 2131826191;

        public static int shelf_scan_entry_top = 2131826192;

        public static int shelf_scan_matched = 2131825455;

        public static int shelf_scan_need_location = 2131825456;

        public static int shelf_scan_not_known = 2131825457;

        public static int shelf_scan_now = 2131826193;

        public static int shelf_scan_press_button = 2131825458;

        public static int shelf_scan_shelf_to_count = 2131825459;

        public static int shelf_scan_source_hint = 2131825460;

        public static int shelf_scan_source_title = 2131825461;

        public static int shelf_scan_type_instead = 2131825462;

        public static int shelf_scan_type_label = 2131825463;

        public static int shelf_scan_type_placeholder = 2131825464;

        public static int shelf_scan_unreadable = 2131825465;

        public static int shelf_scan_use_camera = 2131825466;

        public static int shelf_scan_use_code = 2131825467;

        public static int shelf_scan_use_hardware = 2131825468;

        public static int shelf_scan_wrong_location = 2131825469;

        public static int shelf_scan_wrong_product = 2131825470;

        public static int shelf_sealed_packs = 2131825471;

        public static int shelf_send_to_supervisor = 2131825472;

        public static int shelf_sending = 2131825473;

        public static int shelf_settings = 2131825474;

        public static int shelf_shelf_count = 2131825475;

        public static int shelf_short_counted = 2131825476;

        public static int shelf_short_inspected = 2131825477;

        public static int shelf_short_picked = 2131825478;

        public static int shelf_short_placed = 2131825479;

        public static int shelf_short_reported = 2131825480;

        public static int shelf_sign_out = 2131825481;

        public static int shelf_signed_in_as = 2131825482;

        public static int shelf_single_units = 2131825483;

        public static int shelf_snack_claimed = 2131825484;

        public static int shelf_snack_saved_offline = 2131825485;

        public static int shelf_start_next = 2131825486;

        public static int shelf_state_blocked = 2131825487;

        public static int shelf_state_complete = 2131825488;

        public static int shelf_state_in_hand = 2131825489;

        public static int shelf_state_partial = 2131825490;

        public static int shelf_state_review = 2131825491;

        public static int shelf_stay_here = 2131825492;

        public static int shelf_stay_in = 2131825493;

        public static int shelf_step_of = 2131825494;

        public static int shelf_still_in_hands = 2131825495;

        public static int shelf_storage_chilled = 2131825496;

        public static int shelf_storage_frozen = 2131825497;

        public static int shelf_store = 2131825498;

        public static int shelf_store_note = 2131825499;

        public static int shelf_switch_store = 2131825500;

        public static int shelf_sync = 2131825501;

        public static int shelf_tab_available = 2131825502;

        public static int shelf_tab_mine = 2131825503;

        public static int shelf_tab_urgent = 2131825504;

        public static int shelf_target = 2131825505;

        public static int shelf_task_complete = 2131825506;

        public static int shelf_task_taken_over = 2131825507;

        public static int shelf_to = 2131825508;

        public static int shelf_to_move = 2131825509;

        public static int shelf_today = 2131825510;

        public static int shelf_today_empty = 2131825511;

        public static int shelf_torch_off = 2131825512;

        public static int shelf_torch_on = 2131825513;

        public static int shelf_total = 2131825514;

        public static int shelf_updated_just_now = 2131825515;

        public static int shelf_updated_never = 2131825516;

        public static int shelf_urgent = 2131825517;

        public static int shelf_version = 2131825518;

        public static int shelf_waiting_n = 2131825519;

        public static int shelf_we_expected = 2131825520;

        public static int shelf_what_do_you_see = 2131825521;

        public static int shelf_where_today = 2131825522;

        public static int shelf_why = 2131825523;

        public static int shelf_why_damaged = 2131825524;

        public static int shelf_why_hand_restock = 2131825525;

        public static int shelf_why_miscounted = 2131825526;

        public static int shelf_why_moved = 2131825527;

        public static int shelf_why_other = 2131825528;

        public static int shelf_why_sold_more = 2131825529;

        public static int shelf_you_counted = 2131825530;

        public static int shelf_zero_body = 2131825531;

        public static int shelf_zero_title = 2131825532;

        public static int shelf_zero_yes = 2131825533;

        public static int shelf_zone_other = 2131825534;
    }

    public static final class style {
        private style() {}

        public static int Theme_GarneVel = 2131886352;
    }
}
