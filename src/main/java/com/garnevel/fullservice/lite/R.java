package com.garnevel.fullservice.lite;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131820841;

        // cashier
        public static int cashier_back = 2131821135;
        public static int cashier_no_customers_found = 2131821161;
        public static int cashier_search_name_or_telephone = 2131821177;
        public static int cashier_search_to_find_customer = 2131821178;
        public static int cashier_select_customer = 2131821179;
        public static int cashier_skip = 2131821181;
        public static int cashier_search = 2131821176;

        // checkout
        public static int checkout_amount_due = 2131821225;
        public static int checkout_back = 2131821226;
        public static int checkout_card_authorise = 2131821227;
        public static int checkout_card_tap_insert_swipe = 2131821228;
        public static int checkout_cash_received = 2131821229;
        public static int checkout_change = 2131821230;
        public static int checkout_change_due = 2131821231;
        public static int checkout_charging = 2131821232;
        public static int checkout_exact = 2131821234;
        public static int checkout_external_collect = 2131821235;
        public static int checkout_external_confirm_hint = 2131821236;
        public static int checkout_new_sale = 2131821239;
        public static int checkout_pay = 2131821240;
        public static int checkout_pay_print = 2131821242;
        public static int checkout_payment_complete = 2131821243;
        public static int checkout_qr_scan_with = 2131821244;
        public static int checkout_qr_title = 2131821245;
        public static int checkout_receipt = 2131821246;
        public static int checkout_title = 2131821250;

        // items
        public static int items_add = 2131821819;
        public static int items_add_to_cart = 2131821820;
        public static int items_back = 2131821821;
        public static int items_code = 2131821823;
        public static int items_delete = 2131821824;
        public static int items_discount = 2131821825;
        public static int items_edit_title = 2131821826;
        public static int items_err_code_required = 2131821827;
        public static int items_err_name_required = 2131821828;
        public static int items_err_price_invalid = 2131821829;
        public static int items_err_price_range = 2131821830;
        public static int items_err_price_required = 2131821831;
        public static int items_field_category = 2131821832;
        public static int items_field_code = 2131821833;
        public static int items_field_name = 2131821834;
        public static int items_field_price = 2131821835;
        public static int items_line_total = 2131821836;
        public static int items_new_title = 2131821837;
        public static int items_offline_save = 2131821838;
        public static int items_options = 2131821839;
        public static int items_qty = 2131821842;
        public static int items_quantity = 2131821843;
        public static int items_save = 2131821844;
        public static int items_save_changes = 2131821845;
        public static int items_save_error = 2131821846;
        public static int items_search_hint = 2131821847;
        public static int items_title = 2131821854;
        public static int items_unit_price = 2131821855;

        // pos
        public static int pos_checkout = 2131824559;
        public static int pos_close = 2131824561;
        public static int pos_close_till = 2131824562;
        public static int pos_close_till_confirm = 2131824563;
        public static int pos_create = 2131824564;
        public static int pos_current_sale = 2131824565;
        public static int pos_current_sale_count = 2131824566;
        public static int pos_delete = 2131824567;
        public static int pos_enter_amount = 2131824568;
        public static int pos_hold = 2131824569;
        public static int pos_item = 2131824570;
        public static int pos_item_added = 2131824571;
        public static int pos_item_added_named = 2131824572;
        public static int pos_items = 2131824573;
        public static int pos_lock_till = 2131824574;
        public static int pos_member_discount = 2131824575;
        public static int pos_more = 2131824576;
        public static int pos_no = 2131824577;
        public static int pos_open_till = 2131824579;
        public static int pos_park_failed = 2131824581;
        public static int pos_receipts = 2131824582;
        public static int pos_save_order = 2131824584;
        public static int pos_search = 2131824588;
        public static int pos_search_placeholder = 2131824589;
        public static int pos_settings = 2131824590;
        public static int pos_subtotal = 2131824591;
        public static int pos_sync_status = 2131824592;
        public static int pos_till_number = 2131824594;
        public static int pos_total = 2131824595;
        public static int pos_yes = 2131824596;

        // receipts
        public static int receipts_back = 2131824752;
        public static int receipts_badge_refunded = 2131824753;
        public static int receipts_badge_refunded_full = 2131824754;
        public static int receipts_done = 2131824756;
        public static int receipts_items = 2131824763;
        public static int receipts_none = 2131824764;
        public static int receipts_nothing_to_refund = 2131824765;
        public static int receipts_payments = 2131824766;
        public static int receipts_printing = 2131824767;
        public static int receipts_process_refund = 2131824768;
        public static int receipts_processing = 2131824769;
        public static int receipts_reason_changed_mind = 2131824779;
        public static int receipts_reason_damaged = 2131824780;
        public static int receipts_reason_expired = 2131824781;
        public static int receipts_reason_faulty = 2131824782;
        public static int receipts_reason_optional = 2131824783;
        public static int receipts_reason_wrong_item = 2131824784;
        public static int receipts_refund = 2131824785;
        public static int receipts_refund_closed_till = 2131824786;
        public static int receipts_refund_complete = 2131824787;
        public static int receipts_refund_total = 2131824788;
        public static int receipts_reprint = 2131824789;
        public static int receipts_returnable = 2131824790;
        public static int receipts_search_placeholder = 2131824791;
        public static int receipts_table = 2131824792;
        public static int receipts_title = 2131824793;

        // setup
        public static int setup_brand = 2131825117;
        public static int setup_check_updates = 2131825120;
        public static int setup_confirm = 2131825122;
        public static int setup_confirm_device_setup = 2131825123;
        public static int setup_connect = 2131825124;
        public static int setup_device_setup = 2131825126;
        public static int setup_mode = 2131825133;
        public static int setup_organization = 2131825134;
        public static int setup_provisioning_link_label = 2131825136;
        public static int setup_scan_instructions = 2131825156;
        public static int setup_set_up_device = 2131825158;
        public static int setup_setting_up = 2131825159;
        public static int setup_setup_complete = 2131825161;
        public static int setup_start_using = 2131825162;
        public static int setup_store = 2131825163;

        // tables
        public static int table_seated_minutes = 2131825773;
        public static int table_seated_now = 2131825774;
        public static int table_status_free = 2131825775;
        public static int tables_filter_all = 2131825776;
        public static int tables_filter_free = 2131825777;
        public static int tables_filter_occupied = 2131825778;
        public static int tables_none_free = 2131825779;
        public static int tables_none_free_help = 2131825780;
        public static int tables_none_occupied = 2131825781;
        public static int tables_none_occupied_help = 2131825782;
        public static int tables_open_orders = 2131825783;
        public static int tables_title = 2131825784;

        // takeaway
        public static int takeaway_cancel = 2131825785;
        public static int takeaway_continue = 2131825786;
        public static int takeaway_name = 2131825787;
        public static int takeaway_named = 2131825788;
        public static int takeaway_new = 2131825789;
        public static int takeaway_new_order = 2131825790;
        public static int takeaway_number = 2131825791;
        public static int takeaway_open = 2131825792;
        public static int takeaway_order_unavailable = 2131825793;
        public static int takeaway_title = 2131825794;
        public static int takeaway_unavailable = 2131825795;

        // till
        public static int till_close_count_drawer = 2131825820;
        public static int till_closing = 2131825827;
        public static int till_closing_cash = 2131825828;
        public static int till_confirm_close_till = 2131825829;
        public static int till_expected_cash = 2131825833;
        public static int till_open_count_float = 2131825837;
        public static int till_open_till = 2131825838;
        public static int till_opening = 2131825839;
        public static int changepayment_cta = 2131826123;
    }

    public static final class drawable {
        private drawable() {}

        // Adaptive-icon layers.
        public static int ic_launcher_background = 2131230850;
        public static int ic_launcher_foreground = 2131230851;
        public static int ic_launcher_monochrome = 2131230852;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class style {
        private style() {}

        public static int Theme_GarneVel = 2131886352;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132017153;
    }

    public static final class plurals {
        private plurals() {}

        public static int table_item_count = 2131689563;
    }
}
