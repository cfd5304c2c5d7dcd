package com.garnevel.coffee.lite;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131230850;
        public static int ic_launcher_foreground = 2131230851;
        public static int ic_launcher_monochrome = 2131230852;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        /** @string/app_name */
        public static int app_name = 2131820841;
        /** @string/cashier_back */
        public static int cashier_back = 2131821135;
        /** @string/cashier_no_customers_found */
        public static int cashier_no_customers_found = 2131821161;
        /** @string/cashier_search */
        public static int cashier_search = 2131821176;
        /** @string/cashier_search_name_or_telephone */
        public static int cashier_search_name_or_telephone = 2131821177;
        /** @string/cashier_search_to_find_customer */
        public static int cashier_search_to_find_customer = 2131821178;
        /** @string/cashier_select_customer */
        public static int cashier_select_customer = 2131821179;
        /** @string/cashier_skip */
        public static int cashier_skip = 2131821181;
        /** @string/checkout_amount_due */
        public static int checkout_amount_due = 2131821225;
        /** @string/checkout_back */
        public static int checkout_back = 2131821226;
        /** @string/checkout_card_authorise */
        public static int checkout_card_authorise = 2131821227;
        /** @string/checkout_card_tap_insert_swipe */
        public static int checkout_card_tap_insert_swipe = 2131821228;
        /** @string/checkout_cash_received */
        public static int checkout_cash_received = 2131821229;
        /** @string/checkout_change */
        public static int checkout_change = 2131821230;
        /** @string/checkout_change_due */
        public static int checkout_change_due = 2131821231;
        /** @string/checkout_charging */
        public static int checkout_charging = 2131821232;
        /** @string/checkout_exact */
        public static int checkout_exact = 2131821234;
        /** @string/checkout_external_collect */
        public static int checkout_external_collect = 2131821235;
        /** @string/checkout_external_confirm_hint */
        public static int checkout_external_confirm_hint = 2131821236;
        /** @string/checkout_new_sale */
        public static int checkout_new_sale = 2131821239;
        /** @string/checkout_pay */
        public static int checkout_pay = 2131821240;
        /** @string/checkout_pay_print */
        public static int checkout_pay_print = 2131821242;
        /** @string/checkout_payment_complete */
        public static int checkout_payment_complete = 2131821243;
        /** @string/checkout_qr_scan_with */
        public static int checkout_qr_scan_with = 2131821244;
        /** @string/checkout_qr_title */
        public static int checkout_qr_title = 2131821245;
        /** @string/checkout_receipt */
        public static int checkout_receipt = 2131821246;
        /** @string/checkout_title */
        public static int checkout_title = 2131821250;
        /** @string/items_add */
        public static int items_add = 2131821819;
        /** @string/items_add_to_cart */
        public static int items_add_to_cart = 2131821820;
        /** @string/items_back */
        public static int items_back = 2131821821;
        /** @string/items_code */
        public static int items_code = 2131821823;
        /** @string/items_delete */
        public static int items_delete = 2131821824;
        /** @string/items_discount */
        public static int items_discount = 2131821825;
        /** @string/items_edit_title */
        public static int items_edit_title = 2131821826;
        /** @string/items_err_code_required */
        public static int items_err_code_required = 2131821827;
        /** @string/items_err_name_required */
        public static int items_err_name_required = 2131821828;
        /** @string/items_err_price_invalid */
        public static int items_err_price_invalid = 2131821829;
        /** @string/items_err_price_range */
        public static int items_err_price_range = 2131821830;
        /** @string/items_err_price_required */
        public static int items_err_price_required = 2131821831;
        /** @string/items_field_category */
        public static int items_field_category = 2131821832;
        /** @string/items_field_code */
        public static int items_field_code = 2131821833;
        /** @string/items_field_name */
        public static int items_field_name = 2131821834;
        /** @string/items_field_price */
        public static int items_field_price = 2131821835;
        /** @string/items_line_total */
        public static int items_line_total = 2131821836;
        /** @string/items_new_title */
        public static int items_new_title = 2131821837;
        /** @string/items_offline_save */
        public static int items_offline_save = 2131821838;
        /** @string/items_options */
        public static int items_options = 2131821839;
        /** @string/items_qty */
        public static int items_qty = 2131821842;
        /** @string/items_quantity */
        public static int items_quantity = 2131821843;
        /** @string/items_save */
        public static int items_save = 2131821844;
        /** @string/items_save_changes */
        public static int items_save_changes = 2131821845;
        /** @string/items_save_error */
        public static int items_save_error = 2131821846;
        /** @string/items_search_hint */
        public static int items_search_hint = 2131821847;
        /** @string/items_title */
        public static int items_title = 2131821854;
        /** @string/items_unit_price */
        public static int items_unit_price = 2131821855;
        /** @string/pos_cancel_ticket */
        public static int pos_cancel_ticket = 2131824557;
        /** @string/pos_cancel_ticket_confirm */
        public static int pos_cancel_ticket_confirm = 2131824558;
        /** @string/pos_checkout */
        public static int pos_checkout = 2131824559;
        /** @string/pos_close */
        public static int pos_close = 2131824561;
        /** @string/pos_close_till */
        public static int pos_close_till = 2131824562;
        /** @string/pos_close_till_confirm */
        public static int pos_close_till_confirm = 2131824563;
        /** @string/pos_create */
        public static int pos_create = 2131824564;
        /** @string/pos_current_sale */
        public static int pos_current_sale = 2131824565;
        /** @string/pos_current_sale_count */
        public static int pos_current_sale_count = 2131824566;
        /** @string/pos_delete */
        public static int pos_delete = 2131824567;
        /** @string/pos_enter_amount */
        public static int pos_enter_amount = 2131824568;
        /** @string/pos_hold */
        public static int pos_hold = 2131824569;
        /** @string/pos_item */
        public static int pos_item = 2131824570;
        /** @string/pos_item_added */
        public static int pos_item_added = 2131824571;
        /** @string/pos_item_added_named */
        public static int pos_item_added_named = 2131824572;
        /** @string/pos_items */
        public static int pos_items = 2131824573;
        /** @string/pos_lock_till */
        public static int pos_lock_till = 2131824574;
        /** @string/pos_member_discount */
        public static int pos_member_discount = 2131824575;
        /** @string/pos_more */
        public static int pos_more = 2131824576;
        /** @string/pos_no */
        public static int pos_no = 2131824577;
        /** @string/pos_no_saved_tickets */
        public static int pos_no_saved_tickets = 2131824578;
        /** @string/pos_open_till */
        public static int pos_open_till = 2131824579;
        /** @string/pos_receipts */
        public static int pos_receipts = 2131824582;
        /** @string/pos_replace_current_ticket */
        public static int pos_replace_current_ticket = 2131824583;
        /** @string/pos_save_ticket */
        public static int pos_save_ticket = 2131824585;
        /** @string/pos_saved_tickets */
        public static int pos_saved_tickets = 2131824586;
        /** @string/pos_search */
        public static int pos_search = 2131824588;
        /** @string/pos_search_placeholder */
        public static int pos_search_placeholder = 2131824589;
        /** @string/pos_settings */
        public static int pos_settings = 2131824590;
        /** @string/pos_subtotal */
        public static int pos_subtotal = 2131824591;
        /** @string/pos_sync_status */
        public static int pos_sync_status = 2131824592;
        /** @string/pos_ticket_more */
        public static int pos_ticket_more = 2131824593;
        /** @string/pos_till_number */
        public static int pos_till_number = 2131824594;
        /** @string/pos_total */
        public static int pos_total = 2131824595;
        /** @string/pos_yes */
        public static int pos_yes = 2131824596;
        /** @string/receipts_back */
        public static int receipts_back = 2131824752;
        /** @string/receipts_badge_refunded */
        public static int receipts_badge_refunded = 2131824753;
        /** @string/receipts_badge_refunded_full */
        public static int receipts_badge_refunded_full = 2131824754;
        /** @string/receipts_done */
        public static int receipts_done = 2131824756;
        /** @string/receipts_items */
        public static int receipts_items = 2131824763;
        /** @string/receipts_none */
        public static int receipts_none = 2131824764;
        /** @string/receipts_nothing_to_refund */
        public static int receipts_nothing_to_refund = 2131824765;
        /** @string/receipts_payments */
        public static int receipts_payments = 2131824766;
        /** @string/receipts_printing */
        public static int receipts_printing = 2131824767;
        /** @string/receipts_process_refund */
        public static int receipts_process_refund = 2131824768;
        /** @string/receipts_processing */
        public static int receipts_processing = 2131824769;
        /** @string/receipts_reason */
        public static int receipts_reason = 2131825978;
        /** @string/receipts_reason_changed_mind */
        public static int receipts_reason_changed_mind = 2131824779;
        /** @string/receipts_reason_damaged */
        public static int receipts_reason_damaged = 2131824780;
        /** @string/receipts_reason_expired */
        public static int receipts_reason_expired = 2131824781;
        /** @string/receipts_reason_faulty */
        public static int receipts_reason_faulty = 2131824782;
        /** @string/receipts_reason_optional */
        public static int receipts_reason_optional = 2131824783;
        /** @string/receipts_reason_wrong_item */
        public static int receipts_reason_wrong_item = 2131824784;
        /** @string/receipts_refund */
        public static int receipts_refund = 2131824785;
        /** @string/receipts_refund_closed_till */
        public static int receipts_refund_closed_till = 2131824786;
        /** @string/receipts_refund_complete */
        public static int receipts_refund_complete = 2131824787;
        /** @string/receipts_refund_total */
        public static int receipts_refund_total = 2131824788;
        /** @string/receipts_reprint */
        public static int receipts_reprint = 2131824789;
        /** @string/receipts_returnable */
        public static int receipts_returnable = 2131824790;
        /** @string/receipts_search_placeholder */
        public static int receipts_search_placeholder = 2131824791;
        /** @string/receipts_title */
        public static int receipts_title = 2131824793;
        /** @string/setup_brand */
        public static int setup_brand = 2131825117;
        /** @string/setup_check_updates */
        public static int setup_check_updates = 2131825120;
        /** @string/setup_confirm */
        public static int setup_confirm = 2131825122;
        /** @string/setup_confirm_device_setup */
        public static int setup_confirm_device_setup = 2131825123;
        /** @string/setup_connect */
        public static int setup_connect = 2131825124;
        /** @string/setup_device_setup */
        public static int setup_device_setup = 2131825126;
        /** @string/setup_mode */
        public static int setup_mode = 2131825133;
        /** @string/setup_organization */
        public static int setup_organization = 2131825134;
        /** @string/setup_provisioning_link_label */
        public static int setup_provisioning_link_label = 2131825136;
        /** @string/setup_scan_instructions */
        public static int setup_scan_instructions = 2131825156;
        /** @string/setup_set_up_device */
        public static int setup_set_up_device = 2131825158;
        /** @string/setup_setting_up */
        public static int setup_setting_up = 2131825159;
        /** @string/setup_setup_complete */
        public static int setup_setup_complete = 2131825161;
        /** @string/setup_start_using */
        public static int setup_start_using = 2131825162;
        /** @string/setup_store */
        public static int setup_store = 2131825163;
        /** @string/till_blind_recount */
        public static int till_blind_recount = 2131825818;
        /** @string/till_close_count_drawer */
        public static int till_close_count_drawer = 2131825820;
        /** @string/till_closing */
        public static int till_closing = 2131825827;
        /** @string/till_closing_cash */
        public static int till_closing_cash = 2131825828;
        /** @string/till_confirm_close_till */
        public static int till_confirm_close_till = 2131825829;
        /** @string/till_expected_cash */
        public static int till_expected_cash = 2131825833;
        /** @string/till_open_count_float */
        public static int till_open_count_float = 2131825837;
        /** @string/till_open_till */
        public static int till_open_till = 2131825838;
        /** @string/till_opening */
        public static int till_opening = 2131825839;

        private string() {}
    }

    public static final class style {
        /** @style/Theme.GarneVel */
        public static int Theme_GarneVel = 2131886352;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017153;

        private xml() {}
    }
}
