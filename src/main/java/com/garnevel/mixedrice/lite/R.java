package com.garnevel.mixedrice.lite;

/**
 * Application resource class.
 */
public final class R {
  private R() { }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080082;

    public static int ic_launcher_foreground = 0x7f080083;

    public static int ic_launcher_monochrome = 0x7f080084;

    private drawable() { }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;

    private mipmap() { }
  }

  public static final class string {
    public static int app_name = 0x7f110129;

    public static int cashier_back = 0x7f11024f;

    public static int cashier_no_customers_found = 0x7f110269;

    public static int cashier_search = 0x7f110278;

    public static int cashier_search_name_or_telephone = 0x7f110279;

    public static int cashier_search_to_find_customer = 0x7f11027a;

    public static int cashier_select_customer = 0x7f11027b;

    public static int cashier_skip = 0x7f11027d;

    public static int checkout_amount_due = 0x7f1102a9;

    public static int checkout_back = 0x7f1102aa;

    public static int checkout_card_authorise = 0x7f1102ab;

    public static int checkout_card_tap_insert_swipe = 0x7f1102ac;

    public static int checkout_cash_received = 0x7f1102ad;

    public static int checkout_change = 0x7f1102ae;

    public static int checkout_change_due = 0x7f1102af;

    public static int checkout_charging = 0x7f1102b0;

    public static int checkout_exact = 0x7f1102b2;

    public static int checkout_external_collect = 0x7f1102b3;

    public static int checkout_external_confirm_hint = 0x7f1102b4;

    public static int checkout_new_sale = 0x7f1102b7;

    public static int checkout_pay = 0x7f1102b8;

    public static int checkout_pay_print = 0x7f1102ba;

    public static int checkout_payment_complete = 0x7f1102bb;

    public static int checkout_qr_scan_with = 0x7f1102bc;

    public static int checkout_qr_title = 0x7f1102bd;

    public static int checkout_receipt = 0x7f1102be;

    public static int checkout_title = 0x7f1102c2;

    public static int common_back = 0x7f1115cc;

    public static int common_done = 0x7f1115cd;

    public static int items_add = 0x7f1104fb;

    public static int items_add_to_cart = 0x7f1104fc;

    public static int items_back = 0x7f1104fd;

    public static int items_code = 0x7f1104ff;

    public static int items_delete = 0x7f110500;

    public static int items_discount = 0x7f110501;

    public static int items_edit_title = 0x7f110502;

    public static int items_err_code_required = 0x7f110503;

    public static int items_err_name_required = 0x7f110504;

    public static int items_err_price_invalid = 0x7f110505;

    public static int items_err_price_range = 0x7f110506;

    public static int items_err_price_required = 0x7f110507;

    public static int items_field_category = 0x7f110508;

    public static int items_field_code = 0x7f110509;

    public static int items_field_name = 0x7f11050a;

    public static int items_field_price = 0x7f11050b;

    public static int items_line_total = 0x7f11050c;

    public static int items_new_title = 0x7f11050d;

    public static int items_offline_save = 0x7f11050e;

    public static int items_options = 0x7f11050f;

    public static int items_qty = 0x7f110512;

    public static int items_quantity = 0x7f110513;

    public static int items_save = 0x7f110514;

    public static int items_save_changes = 0x7f110515;

    public static int items_save_error = 0x7f110516;

    public static int items_search_hint = 0x7f110517;

    public static int items_title = 0x7f11051e;

    public static int items_unit_price = 0x7f11051f;

    public static int pos_add = 0x7f110fab;

    public static int pos_cancel = 0x7f110fac;

    public static int pos_cancel_ticket = 0x7f110fad;

    public static int pos_cancel_ticket_confirm = 0x7f110fae;

    public static int pos_checkout = 0x7f110faf;

    public static int pos_choose_portion = 0x7f110fb0;

    public static int pos_close = 0x7f110fb1;

    public static int pos_close_till = 0x7f110fb2;

    public static int pos_close_till_confirm = 0x7f110fb3;

    public static int pos_create = 0x7f110fb4;

    public static int pos_current_sale = 0x7f110fb5;

    public static int pos_current_sale_count = 0x7f110fb6;

    public static int pos_delete = 0x7f110fb7;

    public static int pos_enter_amount = 0x7f110fb8;

    public static int pos_hold = 0x7f110fb9;

    public static int pos_item = 0x7f110fba;

    public static int pos_item_added = 0x7f110fbb;

    public static int pos_item_added_named = 0x7f110fbc;

    public static int pos_items = 0x7f110fbd;

    public static int pos_lock_till = 0x7f110fbe;

    public static int pos_member_discount = 0x7f110fbf;

    public static int pos_more = 0x7f110fc0;

    public static int pos_no = 0x7f110fc1;

    public static int pos_no_saved_tickets = 0x7f110fc2;

    public static int pos_open_till = 0x7f110fc3;

    public static int pos_receipts = 0x7f110fc6;

    public static int pos_replace_current_ticket = 0x7f110fc7;

    public static int pos_save_ticket = 0x7f110fc9;

    public static int pos_saved_tickets = 0x7f110fca;

    public static int pos_search = 0x7f110fcc;

    public static int pos_search_placeholder = 0x7f110fcd;

    public static int pos_settings = 0x7f110fce;

    public static int pos_subtotal = 0x7f110fcf;

    public static int pos_sync_status = 0x7f110fd0;

    public static int pos_ticket_more = 0x7f110fd1;

    public static int pos_till_number = 0x7f110fd2;

    public static int pos_total = 0x7f110fd3;

    public static int pos_yes = 0x7f110fd4;

    public static int receipts_back = 0x7f111070;

    public static int receipts_badge_refunded = 0x7f111071;

    public static int receipts_badge_refunded_full = 0x7f111072;

    public static int receipts_change_payment = 0x7f111073;

    public static int receipts_done = 0x7f111074;

    public static int receipts_items = 0x7f11107b;

    public static int receipts_none = 0x7f11107c;

    public static int receipts_nothing_to_refund = 0x7f11107d;

    public static int receipts_payments = 0x7f11107e;

    public static int receipts_printing = 0x7f11107f;

    public static int receipts_process_refund = 0x7f111080;

    public static int receipts_processing = 0x7f111081;

    public static int receipts_reason = 0x7f11153a;

    public static int receipts_reason_changed_mind = 0x7f11108b;

    public static int receipts_reason_damaged = 0x7f11108c;

    public static int receipts_reason_expired = 0x7f11108d;

    public static int receipts_reason_faulty = 0x7f11108e;

    public static int receipts_reason_optional = 0x7f11108f;

    public static int receipts_reason_wrong_item = 0x7f111090;

    public static int receipts_refund = 0x7f111091;

    public static int receipts_refund_closed_till = 0x7f111092;

    public static int receipts_refund_complete = 0x7f111093;

    public static int receipts_refund_total = 0x7f111094;

    public static int receipts_reprint = 0x7f111095;

    public static int receipts_returnable = 0x7f111096;

    public static int receipts_search = 0x7f1115ce;

    public static int receipts_search_placeholder = 0x7f111097;

    public static int receipts_title = 0x7f111099;

    public static int setup_brand = 0x7f1111dd;

    public static int setup_check_updates = 0x7f1111e0;

    public static int setup_confirm = 0x7f1111e2;

    public static int setup_confirm_device_setup = 0x7f1111e3;

    public static int setup_connect = 0x7f1111e4;

    public static int setup_device_setup = 0x7f1111e6;

    public static int setup_mode = 0x7f1111ed;

    public static int setup_organization = 0x7f1111ee;

    public static int setup_provisioning_link_label = 0x7f1111f0;

    public static int setup_scan_instructions = 0x7f111204;

    public static int setup_set_up_device = 0x7f111206;

    public static int setup_setting_up = 0x7f111207;

    public static int setup_setup_complete = 0x7f111209;

    public static int setup_start_using = 0x7f11120a;

    public static int setup_store = 0x7f11120b;

    public static int till_blind_recount = 0x7f11149a;

    public static int till_close_count_drawer = 0x7f11149c;

    public static int till_closing = 0x7f1114a3;

    public static int till_closing_cash = 0x7f1114a4;

    public static int till_confirm_close_till = 0x7f1114a5;

    public static int till_expected_cash = 0x7f1114a9;

    public static int till_open_count_float = 0x7f1114ad;

    public static int till_open_till = 0x7f1114ae;

    public static int till_opening = 0x7f1114af;

    private string() { }
  }

  public static final class style {
    public static int Theme_GarneVel = 0x7f120110;

    private style() { }
  }

  public static final class xml {
    public static int file_paths = 0x7f140001;

    private xml() { }
  }
}
