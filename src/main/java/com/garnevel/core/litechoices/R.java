package com.garnevel.core.litechoices;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int cancel = 2131826003;
        public static int lsc_add_a_group = 2131823371;
        public static int lsc_add_choice = 2131826004;
        public static int lsc_add_option = 2131823372;
        public static int lsc_add_template = 2131823373;
        public static int lsc_added_by_you = 2131823374;
        public static int lsc_assign_title = 2131823375;
        public static int lsc_assign_to = 2131826005;
        public static int lsc_between = 2131823376;
        public static int lsc_cancel = 2131823377;
        public static int lsc_choice_name = 2131826006;
        public static int lsc_choices_empty = 2131826007;
        public static int lsc_collapse = 2131826008;
        public static int lsc_customer_picks = 2131823378;
        public static int lsc_done = 2131823379;
        public static int lsc_edit = 2131826009;
        public static int lsc_empty = 2131823380;
        public static int lsc_err_duplicate = 2131823381;
        public static int lsc_err_failed = 2131823382;
        public static int lsc_err_invalid = 2131823383;
        public static int lsc_err_load = 2131823384;
        public static int lsc_err_name = 2131823385;
        public static int lsc_err_name_taken = 2131823386;
        public static int lsc_err_offline = 2131823387;
        public static int lsc_err_options = 2131823388;
        public static int lsc_err_range = 2131823389;
        public static int lsc_err_too_many = 2131823390;
        public static int lsc_exactly = 2131823391;
        public static int lsc_expand = 2131826010;
        public static int lsc_free_always = 2131823392;
        public static int lsc_group_name = 2131823393;
        public static int lsc_group_rule = 2131826011;
        public static int lsc_left_out = 2131823394;
        public static int lsc_loading = 2131823395;
        public static int lsc_menu_hint = 2131826012;
        public static int lsc_menu_row_sub = 2131823396;
        public static int lsc_menu_title = 2131826013;
        public static int lsc_more = 2131823397;
        public static int lsc_must_pick = 2131823398;
        public static int lsc_name = 2131826014;
        public static int lsc_no_group = 2131823399;
        public static int lsc_none = 2131823400;
        public static int lsc_not_sold_alone = 2131823401;
        public static int lsc_on_menu = 2131823402;
        public static int lsc_option_name = 2131823403;
        public static int lsc_other_section = 2131823404;
        public static int lsc_pick_many = 2131823405;
        public static int lsc_pick_one = 2131823406;
        public static int lsc_pick_one_of = 2131823407;
        public static int lsc_pick_one_optional = 2131823408;
        public static int lsc_remove = 2131823409;
        public static int lsc_remove_confirm = 2131823410;
        public static int lsc_remove_group = 2131823411;
        public static int lsc_rule_optional = 2131826015;
        public static int lsc_rule_pick_many = 2131826016;
        public static int lsc_rule_pick_one = 2131826017;
        public static int lsc_rule_required = 2131826018;
        public static int lsc_save = 2131823412;
        public static int lsc_section_assign = 2131826019;
        public static int lsc_section_choices = 2131826020;
        public static int lsc_section_choices_count = 2131826021;
        public static int lsc_section_group = 2131826022;
        public static int lsc_see = 2131823413;
        public static int lsc_shared = 2131823414;
        public static int lsc_show_less = 2131823415;
        public static int lsc_t_hot_iced = 2131823416;
        public static int lsc_t_ice = 2131823417;
        public static int lsc_t_milk = 2131823418;
        public static int lsc_t_size = 2131823419;
        public static int lsc_t_sweetness = 2131823420;
        public static int lsc_tab_addons = 2131823421;
        public static int lsc_tab_choices = 2131823422;
        public static int lsc_tab_dishes = 2131823423;
        public static int lsc_tab_drinks = 2131823424;
        public static int lsc_templates_hint = 2131826023;
        public static int lsc_templates_title = 2131826024;
        public static int lsc_title = 2131823425;
        public static int lsc_title_long = 2131823426;
        public static int lsc_to = 2131823427;
        public static int lsc_try_again = 2131823428;
        public static int lsc_up_to = 2131823429;
        public static int lsc_usage_hint = 2131826025;
        public static int lsc_usage_unused = 2131826026;
        public static int lsc_used_by_none = 2131823430;
        public static int lsc_your_own = 2131823431;
    }

    public static final class plurals {
        private plurals() {}
        public static int lsc_became_addons = 2131689493;
        public static int lsc_n_dishes = 2131689494;
        public static int lsc_n_drinks = 2131689495;
        public static int lsc_n_items = 2131689496;
        public static int lsc_save_for_dishes = 2131689497;
        public static int lsc_save_for_drinks = 2131689498;
        public static int lsc_usage_dishes = 2131689565;
        public static int lsc_usage_drinks = 2131689566;
        public static int lsc_use_on_dishes = 2131689499;
        public static int lsc_use_on_drinks = 2131689500;
        public static int lsc_used_by_dishes = 2131689501;
        public static int lsc_used_by_drinks = 2131689502;
    }

    public static final class array {
        private array() {}

        public static int lsc_t_hot_iced_options = 2130903045;
        public static int lsc_t_ice_options = 2130903046;
        public static int lsc_t_milk_options = 2130903047;
        public static int lsc_t_size_options = 2130903048;
        public static int lsc_t_sweetness_options = 2130903049;
    }
}
