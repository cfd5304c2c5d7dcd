package com.garnevel.service.lite;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name               = 0x7f110129;

        // Setup activity strings.
        public static int setup_brand             = 0x7f1111dd;
        public static int setup_mode              = 0x7f1111ed;
        public static int setup_organization      = 0x7f1111ee;
        public static int setup_store             = 0x7f11120b;
        public static int setup_provisioning_link_label = 0x7f1111f0;
        public static int setup_check_updates     = 0x7f1111e0;
        public static int setup_connect           = 0x7f1111e4;
        public static int setup_scan_instructions = 0x7f111204;
        public static int setup_device_setup      = 0x7f1111e6;
        public static int setup_confirm_device_setup   = 0x7f1111e3;
        public static int setup_set_up_device     = 0x7f111206;
        public static int setup_setting_up        = 0x7f111207;
        public static int setup_confirm           = 0x7f1111e2;
        public static int setup_setup_complete    = 0x7f111209;
        public static int setup_start_using       = 0x7f11120a;

        // Items screen strings.
        public static int items_title             = 0x7f11051e;
        public static int items_search_hint       = 0x7f110517;
        public static int items_select_one        = 0x7f110519;
        public static int items_select_any        = 0x7f110518;
        public static int items_clear             = 0x7f1104fe;
        public static int items_back              = 0x7f1104fd;
        public static int items_add               = 0x7f1104fb;
        public static int items_quantity          = 0x7f110513;
        public static int items_add_to_cart       = 0x7f1104fc;
        public static int items_selected          = 0x7f11051a;
        public static int items_options           = 0x7f11050f;
        public static int items_edit_title        = 0x7f110502;
        public static int items_unit_price        = 0x7f11051f;
        public static int items_line_total        = 0x7f11050c;
        public static int items_discount          = 0x7f110501;
        public static int items_save              = 0x7f110514;
        public static int items_delete            = 0x7f110500;
        public static int items_qty               = 0x7f110512;
        public static int items_tap_to_add        = 0x7f11051d;

        // Item-editor strings.
        public static int items_new_title             = 0x7f11050d;
        public static int items_field_code            = 0x7f110509;
        public static int items_field_name            = 0x7f11050a;
        public static int items_field_price           = 0x7f11050b;
        public static int items_field_category        = 0x7f110508;
        public static int items_code                  = 0x7f1104ff;
        public static int items_err_code_required     = 0x7f110503;
        public static int items_err_name_required     = 0x7f110504;
        public static int items_err_price_required    = 0x7f110507;
        public static int items_err_price_invalid     = 0x7f110505;
        public static int items_err_price_range       = 0x7f110506;
        public static int items_offline_save          = 0x7f11050e;
        public static int items_save_error            = 0x7f110516;
        public static int items_save_changes          = 0x7f110515;

        // Cashier customer selection.
        public static int cashier_back                = 0x7f11024f;
        public static int cashier_skip                = 0x7f11027d;
        public static int cashier_select_customer     = 0x7f11027b;
        public static int cashier_search              = 0x7f110278;
        public static int cashier_search_to_find_customer = 0x7f11027a;
        public static int cashier_search_name_or_telephone = 0x7f110279;
        public static int cashier_no_customers_found  = 0x7f110269;

        // Checkout screen strings.
        public static int checkout_title          = 0x7f1102c2;
        public static int checkout_back           = 0x7f1102aa;
        public static int checkout_amount_due     = 0x7f1102a9;
        public static int checkout_change         = 0x7f1102ae;
        public static int checkout_change_due     = 0x7f1102af;
        public static int checkout_exact          = 0x7f1102b2;
        public static int checkout_pay            = 0x7f1102b8;
        public static int checkout_pay_print      = 0x7f1102ba;
        public static int checkout_new_sale       = 0x7f1102b7;
        public static int checkout_receipt        = 0x7f1102be;
        public static int checkout_payment_complete   = 0x7f1102bb;
        public static int checkout_charging           = 0x7f1102b0;
        public static int checkout_card_authorise     = 0x7f1102ab;
        public static int checkout_card_tap_insert_swipe = 0x7f1102ac;
        public static int checkout_cash_received      = 0x7f1102ad;
        public static int checkout_external_collect   = 0x7f1102b3;
        public static int checkout_external_confirm_hint = 0x7f1102b4;
        public static int checkout_qr_title       = 0x7f1102bd;
        public static int checkout_qr_scan_with   = 0x7f1102bc;

        // Receipts screen strings.
        public static int receipts_back               = 0x7f111070;
        public static int receipts_badge_refunded     = 0x7f111071;
        public static int receipts_badge_refunded_full = 0x7f111072;
        public static int receipts_done               = 0x7f111074;
        public static int receipts_items              = 0x7f11107b;
        public static int receipts_none               = 0x7f11107c;
        public static int receipts_nothing_to_refund  = 0x7f11107d;
        public static int receipts_payments           = 0x7f11107e;
        public static int receipts_printing           = 0x7f11107f;
        public static int receipts_process_refund     = 0x7f111080;
        public static int receipts_processing         = 0x7f111081;
        public static int receipts_reason_changed_mind = 0x7f11108b;
        public static int receipts_reason_damaged     = 0x7f11108c;
        public static int receipts_reason_expired     = 0x7f11108d;
        public static int receipts_reason_faulty      = 0x7f11108e;
        public static int receipts_reason_optional    = 0x7f11108f;
        public static int receipts_reason_wrong_item  = 0x7f111090;
        public static int receipts_refund             = 0x7f111091;
        public static int receipts_refund_closed_till = 0x7f111092;
        public static int receipts_refund_complete    = 0x7f111093;
        public static int receipts_refund_total       = 0x7f111094;
        public static int receipts_reprint            = 0x7f111095;
        public static int receipts_returnable         = 0x7f111096;
        public static int receipts_search_placeholder = 0x7f111097;
        public static int receipts_title              = 0x7f111099;

        // Till open/close flow.
        public static int till_open_till          = 0x7f1114ae;
        public static int till_opening            = 0x7f1114af;
        public static int till_open_count_float   = 0x7f1114ad;
        public static int till_closing            = 0x7f1114a3;
        public static int till_closing_cash       = 0x7f1114a4;
        public static int till_expected_cash      = 0x7f1114a9;
        public static int till_close_count_drawer = 0x7f11149c;
        public static int till_confirm_close_till = 0x7f1114a5;

        // -------------------------------------------------------------------
        // Service sub-product (svc_*).
        // -------------------------------------------------------------------
        public static int svc_today_title          = 0x7f111468;
        public static int svc_today_open_count     = 0x7f111465;
        public static int svc_today_empty          = 0x7f111463;
        public static int svc_today_book           = 0x7f111462;
        public static int svc_today_walk_in        = 0x7f111469;
        public static int svc_tab_today            = 0x7f11144f;
        public static int svc_tab_sell             = 0x7f11144e;
        public static int svc_tab_receipts         = 0x7f11144d;
        public static int svc_tab_more             = 0x7f11144c;
        public static int svc_status_booked        = 0x7f111446;
        public static int svc_status_confirmed     = 0x7f111449;
        public static int svc_status_in_progress   = 0x7f11144a;
        public static int svc_status_completed     = 0x7f111448;

        // -------------------------------------------------------------------
        // Service — Today screen actions, filters, customer sheet, notices.
        // -------------------------------------------------------------------
        public static int svc_action_check_in       = 0x7f1113f2;
        public static int svc_action_start_sale     = 0x7f1113f4;
        public static int svc_action_no_show        = 0x7f1113f3;
        public static int svc_action_cancel         = 0x7f1113f1;
        public static int svc_reason_cancel_title   = 0x7f111436;
        public static int svc_reason_no_show_title  = 0x7f111438;
        public static int svc_reason_label          = 0x7f111437;
        public static int svc_confirm               = 0x7f1113f7;
        public static int svc_back                  = 0x7f1113f5;
        public static int svc_filter_all            = 0x7f11140b;
        public static int svc_filter_services       = 0x7f11140e;
        public static int svc_filter_goods          = 0x7f11140c;
        public static int svc_filter_packages       = 0x7f11140d;
        public static int svc_walk_in_customer      = 0x7f11146a;
        public static int svc_today_move_refused    = 0x7f111464;
        public static int svc_today_refresh_failed  = 0x7f111466;
        public static int svc_today_service_missing = 0x7f111467;
        public static int svc_customer_title        = 0x7f111404;
        public static int svc_customer_quick_add    = 0x7f111401;
        public static int svc_customer_remove       = 0x7f111402;
        public static int svc_customer_add_attach   = 0x7f1113fe;
        public static int svc_customer_add          = 0x7f1113fd;
        public static int svc_customer_name         = 0x7f1113ff;
        public static int svc_customer_phone        = 0x7f111400;
        public static int svc_customer_search       = 0x7f111403;
        public static int svc_greeting_morning      = 0x7f111421;
        public static int svc_greeting_afternoon    = 0x7f11141f;
        public static int svc_greeting_evening      = 0x7f111420;

        // -------------------------------------------------------------------
        // Service — booking form.
        // -------------------------------------------------------------------
        public static int svc_form_walk_in_title    = 0x7f11141e;
        public static int svc_form_next_visit_title = 0x7f111414;
        public static int svc_form_book_title       = 0x7f111410;
        public static int svc_form_service          = 0x7f11141b;
        public static int svc_form_provider         = 0x7f111419;
        public static int svc_form_date             = 0x7f111413;
        public static int svc_form_time             = 0x7f11141d;
        public static int svc_form_customer         = 0x7f111411;
        public static int svc_form_customer_optional = 0x7f111412;
        public static int svc_form_no_services      = 0x7f111415;
        public static int svc_form_pick_first       = 0x7f111418;
        public static int svc_form_anyone_free      = 0x7f11140f;
        public static int svc_form_nobody_free      = 0x7f111417;
        public static int svc_form_no_slots         = 0x7f111416;
        public static int svc_form_save_booking     = 0x7f11141a;
        public static int svc_form_start_sale       = 0x7f11141c;

        // -------------------------------------------------------------------
        // Service — ticket, sell screen, tip, provider and tender strings.
        // -------------------------------------------------------------------
        public static int svc_ticket_title          = 0x7f111459;
        public static int svc_ticket_remove         = 0x7f111457;
        public static int svc_ticket_total          = 0x7f11145a;
        public static int svc_ticket_less           = 0x7f111454;
        public static int svc_ticket_more           = 0x7f111455;
        public static int svc_ticket_session_used   = 0x7f111458;
        public static int svc_ticket_pick_provider  = 0x7f111456;
        public static int svc_ticket_by            = 0x7f111453;
        public static int svc_ticket_use_session    = 0x7f11145b;
        public static int svc_notice_provider_missing = 0x7f11142c;
        public static int svc_sell_sessions         = 0x7f11143f;
        public static int svc_sell_minutes          = 0x7f11143d;
        public static int svc_sell_search           = 0x7f11143e;
        public static int svc_tip_title             = 0x7f111461;
        public static int svc_tip_none              = 0x7f11145f;
        public static int svc_tip_add               = 0x7f11145c;
        public static int svc_tip_for               = 0x7f11145e;
        public static int svc_tip_amount            = 0x7f11145d;
        public static int svc_tip_summary           = 0x7f111460;
        public static int svc_provider_title        = 0x7f111435;
        public static int svc_provider_none         = 0x7f111434;
        public static int svc_tender_cash           = 0x7f111451;
        public static int svc_tender_card           = 0x7f111450;
        public static int svc_tender_qr             = 0x7f111452;
        public static int svc_charge_failed         = 0x7f1113f6;
        public static int svc_print_sent            = 0x7f111433;
        public static int svc_print_failed          = 0x7f111431;
        public static int svc_print_no_printer      = 0x7f111432;

        // -------------------------------------------------------------------
        // Service — booking-form conflict reasons.
        // -------------------------------------------------------------------
        public static int svc_conflict_outside_hours = 0x7f1113fb;
        public static int svc_conflict_not_working   = 0x7f1113fa;
        public static int svc_conflict_empty         = 0x7f1113f9;
        public static int svc_conflict_busy          = 0x7f1113f8;
        public static int svc_conflict_overlap       = 0x7f1113fc;

        // -------------------------------------------------------------------
        // Service — session notices.
        // -------------------------------------------------------------------
        public static int svc_notice_session_refused      = 0x7f11142e;
        public static int svc_notice_session_not_available = 0x7f11142d;
        public static int svc_notice_package_needs_customer = 0x7f11142b;

        // -------------------------------------------------------------------
        // Service — errors, More page, setup progress, paid-sale follow-up.
        // -------------------------------------------------------------------
        public static int svc_error_generic        = 0x7f111405;
        public static int svc_error_service        = 0x7f111409;
        public static int svc_error_name           = 0x7f111406;
        public static int svc_error_phone          = 0x7f111407;
        public static int svc_error_time           = 0x7f11140a;
        public static int svc_error_provider       = 0x7f111408;
        public static int svc_refund_failed        = 0x7f111439;
        public static int svc_refund_receipt_not_found = 0x7f11143a;
        public static int svc_notice_customer_save_failed = 0x7f111429;
        public static int svc_notice_not_found     = 0x7f11142a;
        public static int svc_more_title           = 0x7f111428;
        public static int svc_more_signed_in      = 0x7f111427;
        public static int svc_more_attention       = 0x7f111422;
        public static int svc_more_items           = 0x7f111424;
        public static int svc_more_close_till      = 0x7f111423;
        public static int svc_more_lock            = 0x7f111425;
        public static int svc_more_settings        = 0x7f111426;
        public static int svc_status_cancelled     = 0x7f111447;
        public static int svc_status_no_show       = 0x7f11144b;
        public static int svc_setup_downloading     = 0x7f111443;
        public static int svc_setup_importing       = 0x7f111444;
        public static int svc_setup_importing_count = 0x7f111445;
        public static int svc_setup_complete_count  = 0x7f111441;
        public static int svc_setup_complete_later  = 0x7f111442;
        public static int svc_sell_for_booking     = 0x7f11143c;
        public static int svc_sell_ticket_count   = 0x7f111440;
        public static int svc_sell_charge         = 0x7f11143b;
        public static int svc_paid_book_next          = 0x7f11142f;
        public static int svc_paid_follow_up_pending  = 0x7f111430;
        public static int a11y_back                   = 0x7f1115ee;
        public static int common_cancel               = 0x7f1102c5;
        public static int common_confirm              = 0x7f1115ef;
        public static int common_delete               = 0x7f1115f0;
        public static int cust_stylist_last_served    = 0x7f1115f1;
        public static int lbl_name                    = 0x7f1115f2;
        public static int lbl_phone                   = 0x7f1115f3;
        public static int receipts_reason             = 0x7f11153a;
        public static int receipts_search             = 0x7f1115ce;
        public static int sell_cart_empty             = 0x7f1115f4;
        public static int sell_clear                  = 0x7f1115f5;
        public static int sell_empty_hint             = 0x7f1115f6;
        public static int sell_no_customer            = 0x7f1115f7;
        public static int sell_qty_decrement          = 0x7f1115f8;
        public static int sell_qty_increment          = 0x7f1115f9;
        public static int sell_view_services          = 0x7f1115fa;
        public static int svc_book_cta                = 0x7f1115fb;
        public static int svc_cancel                  = 0x7f1115fc;
        public static int svc_cancel_act              = 0x7f1115fd;
        public static int svc_check_in_act            = 0x7f1115fe;
        public static int svc_customer_detach         = 0x7f1115ff;
        public static int svc_customer_edit           = 0x7f111600;
        public static int svc_no_show_act             = 0x7f111601;
        public static int svc_ok                      = 0x7f111602;
        public static int svc_provider_no_providers   = 0x7f111603;
        public static int svc_qty_minus               = 0x7f111604;
        public static int svc_qty_plus                = 0x7f111605;
        public static int svc_reason_hint             = 0x7f111606;
        public static int svc_remove                  = 0x7f111607;
        public static int svc_sell_add_customer       = 0x7f111608;
        public static int svc_start_sale_act          = 0x7f111609;
        public static int svc_ticket_release_session  = 0x7f11160a;
        public static int svc_today_empty_body        = 0x7f11160b;
        public static int svc_today_walk_in_cta       = 0x7f11160c;
        public static int till_recount                = 0x7f1115ab;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f080082;
        public static int ic_launcher_foreground  = 0x7f080083;
        public static int ic_launcher_monochrome  = 0x7f080084;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class style {
        private style() {}
        public static int Theme_GarneVel       = 0x7f120110;
    }
}
