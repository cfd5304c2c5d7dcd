package com.garnevel.core.eula;

public final class R {
    private R() {}

    public static final class string {
        public static int eula_title = 2131821724;
        public static int eula_intro = 2131821720;
        public static int eula_load_error = 2131821721;
        public static int eula_agree = 2131821717;
        public static int eula_retry = 2131821723;
        public static int eula_exit_ok = 2131821719;
        public static int eula_exit_message = 2131821718;
        public static int eula_accept_error = 2131821716;
        public static int eula_updated = 2131821725;
        public static int eula_must_agree_hint = 2131821722;

        private string() {}
    }
}
