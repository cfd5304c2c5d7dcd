package com.garnevel.core.designsystem;

public final class R {

    private R() {}

    public static final class drawable {
        public static int khaid_line_count = 2131230923;
        public static int khaid_logomark = 2131230924;
        public static int shop_type_all = 2131230893;
        public static int shop_type_baby = 2131230894;
        public static int shop_type_bakery = 2131230895;
        public static int shop_type_burger = 2131230896;
        public static int shop_type_campur = 2131230897;
        public static int shop_type_chicken = 2131230898;
        public static int shop_type_coffee = 2131230899;
        public static int shop_type_dessert = 2131230900;
        public static int shop_type_drinks = 2131230901;
        public static int shop_type_empty = 2131230902;
        public static int shop_type_food_hero = 2131230903;
        public static int shop_type_fresh = 2131230904;
        public static int shop_type_frozen = 2131230905;
        public static int shop_type_groceries = 2131230906;
        public static int shop_type_health = 2131230907;
        public static int shop_type_household = 2131230908;
        public static int shop_type_mamak = 2131230909;
        public static int shop_type_minang = 2131230910;
        public static int shop_type_nasilemak = 2131230911;
        public static int shop_type_noodles = 2131230912;
        public static int shop_type_otherfood = 2131230913;
        public static int shop_type_othershop = 2131230914;
        public static int shop_type_pets = 2131230915;
        public static int shop_type_pizza = 2131230916;
        public static int shop_type_satay = 2131230917;
        public static int shop_type_seafood = 2131230918;
        public static int shop_type_shop_hero = 2131230919;
        public static int shop_type_snacks = 2131230920;
        public static int shop_type_thai = 2131230921;
        public static int shop_type_western = 2131230922;

        private drawable() {}
    }

    public static final class font {
        public static int khaid_dm_sans = 2131296256;
        public static int khaid_plex_thai_bold = 2131296257;
        public static int khaid_plex_thai_regular = 2131296258;
        public static int khaid_plex_thai_semibold = 2131296259;

        private font() {}
    }

    public static final class plurals {
        public static int khaid_tries_left = 2131689481;

        private plurals() {}
    }

    public static final class raw {
        public static int khaid_dm_sans_ofl = 2131755008;
        public static int khaid_plex_thai_ofl = 2131755009;

        private raw() {}
    }

    public static final class string {
        public static int app_name_count = 2131825991;
        public static int demo_badge = 2131821602;
        public static int demo_role_cashier = 2131821603;
        public static int demo_role_pharmacist = 2131821604;
        public static int demo_role_service_provider = 2131821605;
        public static int demo_role_supervisor = 2131821606;
        public static int demo_role_technician = 2131821607;
        public static int demo_role_waiter = 2131821608;
        public static int demo_roster_empty = 2131821609;
        public static int demo_roster_no_roles = 2131821610;
        public static int demo_roster_online_only = 2131821611;
        public static int demo_sign_in = 2131821612;
        public static int demo_sign_in_subtitle = 2131821613;
        public static int demo_unnamed_employee = 2131821614;
        public static int khaid_backspace = 2131821924;
        public static int khaid_check_for_updates = 2131821925;
        public static int khaid_clear = 2131821926;
        public static int khaid_enter_staff_pin = 2131821927;
        public static int khaid_offline = 2131821928;
        public static int khaid_pin_not_recognised = 2131821929;
        public static int khaid_printer = 2131821930;
        public static int khaid_ready_for_pin = 2131821931;
        public static int khaid_settings = 2131821932;
        public static int khaid_sign_out = 2131821933;
        public static int khaid_switch_staff = 2131821934;
        public static int khaid_synced = 2131821935;
        public static int khaid_to_send = 2131821936;
        public static int khaid_update_ready = 2131821937;
        public static int ms_cancel = 2131824156;
        public static int ms_err_failed = 2131824160;
        public static int ms_err_nothing_read = 2131824161;
        public static int ms_err_offline = 2131824162;
        public static int ms_err_unreadable = 2131824163;
        public static int ms_photo_progress = 2131824171;
        public static int ms_slow_hint = 2131824190;
        public static int ms_step_building_menu = 2131824192;
        public static int ms_step_photo_sent = 2131824193;
        public static int ms_step_reading_dishes = 2131824194;
        public static int ms_try_another_photo = 2131824195;
        public static int ms_type_it_in = 2131824196;
        public static int shop_types_all_near = 2131825535;
        public static int shop_types_cancel = 2131825536;
        public static int shop_types_card_title = 2131825537;
        public static int shop_types_change = 2131825538;
        public static int shop_types_duplicate = 2131825539;
        public static int shop_types_error = 2131825540;
        public static int shop_types_feel_like = 2131825541;
        public static int shop_types_keep = 2131825542;
        public static int shop_types_label_baby = 2131825543;
        public static int shop_types_label_bakery = 2131825544;
        public static int shop_types_label_burger = 2131825545;
        public static int shop_types_label_campur = 2131825546;
        public static int shop_types_label_chicken = 2131825547;
        public static int shop_types_label_coffee = 2131825548;
        public static int shop_types_label_dessert = 2131825549;
        public static int shop_types_label_drinks = 2131825550;
        public static int shop_types_label_fresh = 2131825551;
        public static int shop_types_label_frozen = 2131825552;
        public static int shop_types_label_groceries = 2131825553;
        public static int shop_types_label_health = 2131825554;
        public static int shop_types_label_household = 2131825555;
        public static int shop_types_label_mamak = 2131825556;
        public static int shop_types_label_minang = 2131825557;
        public static int shop_types_label_nasilemak = 2131825558;
        public static int shop_types_label_noodles = 2131825559;
        public static int shop_types_label_otherfood = 2131825560;
        public static int shop_types_label_othershop = 2131825561;
        public static int shop_types_label_pets = 2131825562;
        public static int shop_types_label_pizza = 2131825563;
        public static int shop_types_label_satay = 2131825564;
        public static int shop_types_label_seafood = 2131825565;
        public static int shop_types_label_snacks = 2131825566;
        public static int shop_types_label_thai = 2131825567;
        public static int shop_types_label_western = 2131825568;
        public static int shop_types_limit = 2131825569;
        public static int shop_types_live = 2131825570;
        public static int shop_types_main = 2131825571;
        public static int shop_types_near_many = 2131825572;
        public static int shop_types_near_one = 2131825573;
        public static int shop_types_no_types = 2131825574;
        public static int shop_types_none_delivery = 2131825575;
        public static int shop_types_none_near = 2131825576;
        public static int shop_types_open_alternatives = 2131825577;
        public static int shop_types_picked = 2131825578;
        public static int shop_types_pickup_only = 2131825579;
        public static int shop_types_required = 2131825580;
        public static int shop_types_retry = 2131825581;
        public static int shop_types_see_all = 2131825582;
        public static int shop_types_show_all = 2131825583;
        public static int shop_types_showing = 2131825584;
        public static int shop_types_title = 2131825585;
        public static int shop_types_unavailable = 2131825586;

        private string() {}
    }
}
