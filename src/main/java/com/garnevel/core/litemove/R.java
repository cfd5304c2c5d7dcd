package com.garnevel.core.litemove;

/** Lite-Move's own resources. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int lm_back = 0x7f1108e1;
        public static int lm_checking = 0x7f1108f1;
        public static int lm_connection_error = 0x7f110913;
        public static int lm_delete = 0x7f110920;
        public static int lm_enter_pin = 0x7f11092b;
        public static int lm_expired_error = 0x7f110933;
        public static int lm_expires = 0x7f110934;
        public static int lm_here = 0x7f110938;
        public static int lm_later = 0x7f11093b;
        public static int lm_move = 0x7f110941;
        public static int lm_open = 0x7f11094b;
        public static int lm_opening = 0x7f11094c;
        public static int lm_owner_error = 0x7f11094e;
        public static int lm_owner_pin = 0x7f11094f;
        public static int lm_pending_error = 0x7f110950;
        public static int lm_pin_digits = 0x7f110953;
        public static int lm_pin_error = 0x7f110954;
        public static int lm_pin_verified = 0x7f110955;
        public static int lm_retry = 0x7f11095a;
        public static int lm_sales_art = 0x7f11095b;
        public static int lm_sales_check_needed = 0x7f11095c;
        public static int lm_sales_count = 0x7f11095d;
        public static int lm_sales_sent = 0x7f11095e;
        public static int lm_sending = 0x7f110966;
        public static int lm_service_error = 0x7f110967;
        public static int lm_sheet_art = 0x7f110968;
        public static int lm_sheet_body = 0x7f110969;
        public static int lm_store_error = 0x7f110976;
        public static int lm_store_hint = 0x7f110977;
        public static int lm_sync_error = 0x7f110978;
        public static int lm_type_code = 0x7f110989;
        public static int lm_verifying = 0x7f11098c;
    }

    public static final class plurals {
        private plurals() {}

        public static int lm_pending_count = 0x7f0f0010;
    }

    public static final class drawable {
        private drawable() {}

        public static int litemove_khaid_lite = 0x7f08008a;
        public static int litemove_preview_old = 0x7f08008b;
    }
}
