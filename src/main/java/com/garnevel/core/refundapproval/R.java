package com.garnevel.core.refundapproval;

/** Minimal R for the string resources this library ships. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int refund_request_approved = 0x7f111163;
        public static int refund_request_approved_title = 0x7f111164;
        public static int refund_request_badge_approved = 0x7f111165;
        public static int refund_request_badge_pending = 0x7f111166;
        public static int refund_request_badge_rejected = 0x7f111167;
        public static int refund_request_check = 0x7f111168;
        public static int refund_request_check_now = 0x7f1115ad;
        public static int refund_request_completed = 0x7f111169;
        public static int refund_request_completed_title = 0x7f11116a;
        public static int refund_request_exceeds_approved = 0x7f11116b;
        public static int refund_request_lines_not_approved = 0x7f11116c;
        public static int refund_request_mode = 0x7f11116d;
        public static int refund_request_mode_title = 0x7f11116e;
        public static int refund_request_not_synced = 0x7f11116f;
        public static int refund_request_not_synced_title = 0x7f111170;
        public static int refund_request_offline = 0x7f111171;
        public static int refund_request_offline_title = 0x7f111172;
        public static int refund_request_pending = 0x7f111173;
        public static int refund_request_pending_title = 0x7f111174;
        public static int refund_request_rejected = 0x7f111175;
        public static int refund_request_rejected_title = 0x7f111176;
        public static int refund_request_send = 0x7f111177;
        public static int refund_request_send_cancel = 0x7f111178;
        public static int refund_request_send_confirm = 0x7f111179;
        public static int refund_request_send_prompt = 0x7f11117a;
        public static int refund_request_server_error = 0x7f11117b;
        public static int refund_request_server_error_title = 0x7f11117c;
        public static int refund_request_unauthorized = 0x7f11117d;
        public static int refund_request_unauthorized_title = 0x7f11117e;
    }
}
