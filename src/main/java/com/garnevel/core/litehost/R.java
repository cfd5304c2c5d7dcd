package com.garnevel.core.litehost;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int litehost_add_dish_not_online = 2131822774;
        public static int litehost_add_dish_restricted = 2131822775;
        public static int litehost_back_on_sale_done = 2131822776;
        public static int litehost_category_all = 2131822777;
        public static int litehost_delivery_row = 2131822778;
        public static int litehost_go_to_sound_settings = 2131826027;
        public static int litehost_items_title_items = 2131822779;
        public static int litehost_items_title_menu = 2131822780;
        public static int litehost_not_ringing = 2131822781;
        public static int litehost_not_ringing_body = 2131822782;
        public static int litehost_not_ringing_chip = 2131822783;
        public static int litehost_online_shop_row = 2131822784;
        public static int litehost_pick_n_for = 2131822785;
        public static int litehost_pick_one_for = 2131822786;
        public static int litehost_pick_range_for = 2131822787;
        public static int litehost_pick_up_to_for = 2131822788;
        public static int litehost_price_needed = 2131822789;
        public static int litehost_price_needed_close = 2131822790;
        public static int litehost_price_needed_failed = 2131822791;
        public static int litehost_price_needed_field = 2131822792;
        public static int litehost_price_needed_free = 2131822793;
        public static int litehost_price_needed_invalid = 2131822794;
        public static int litehost_price_needed_label = 2131826028;
        public static int litehost_price_needed_save = 2131822795;
        public static int litehost_price_needed_title = 2131822796;
        public static int litehost_setup_items_done = 2131822797;
        public static int litehost_setup_items_getting = 2131822798;
        public static int litehost_setup_items_getting_count = 2131822799;
        public static int litehost_setup_items_later = 2131822800;
        public static int litehost_setup_menu_done = 2131822801;
        public static int litehost_setup_menu_getting = 2131822802;
        public static int litehost_setup_menu_getting_count = 2131822803;
        public static int litehost_setup_menu_later = 2131822804;
        public static int litehost_sold_out_done = 2131822805;
        public static int litehost_turn_ringing_on = 2131822806;
    }
}
