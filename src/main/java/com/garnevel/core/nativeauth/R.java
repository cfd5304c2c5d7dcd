package com.garnevel.core.nativeauth;

/** Minimal R for the string resources this library ships (strings.xml). */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int na_back = 0x7f111588;
        public static int na_business = 0x7f110e45;
        public static int na_business_name_label = 0x7f111589;
        public static int na_cancel = 0x7f110e46;
        public static int na_change = 0x7f110e47;
        public static int na_change_country = 0x7f110e48;
        public static int na_channel_soon = 0x7f110e49;
        public static int na_choose_country = 0x7f110e4a;
        public static int na_code = 0x7f110e4b;
        public static int na_coming_soon = 0x7f110e4c;
        public static int na_confirm = 0x7f11158a;
        public static int na_confirm_code = 0x7f11158b;
        public static int na_continue = 0x7f110e4d;
        public static int na_continue_provider = 0x7f11158c;
        public static int na_country = 0x7f11158d;
        public static int na_destination = 0x7f110e4e;
        public static int na_email = 0x7f110e4f;
        public static int na_email_label = 0x7f11158e;
        public static int na_error = 0x7f110e50;
        public static int na_google = 0x7f110e51;
        public static int na_language_en = 0x7f110e52;
        public static int na_language_ms = 0x7f110e53;
        public static int na_language_th = 0x7f110e54;
        public static int na_line = 0x7f110e55;
        public static int na_link = 0x7f110e56;
        public static int na_link_detail = 0x7f110e57;
        public static int na_malaysia = 0x7f110e58;
        public static int na_new_pin = 0x7f110e59;
        public static int na_other = 0x7f110e5a;
        public static int na_other_ways = 0x7f11158f;
        public static int na_owner_pin = 0x7f110e5b;
        public static int na_phone = 0x7f110e5c;
        public static int na_phone_label = 0x7f111590;
        public static int na_recover = 0x7f111591;
        public static int na_recover_device = 0x7f110e5d;
        public static int na_recover_shop = 0x7f110e5e;
        public static int na_recover_shop_detail = 0x7f110e5f;
        public static int na_reset = 0x7f110e60;
        public static int na_reset_detail = 0x7f110e61;
        public static int na_thailand = 0x7f110e62;
    }
}
