package com.dorvaren.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int feed_like = 2130968577;
        public static int feed_like_active = 2130968578;
        public static int feed_more = 2130968579;
        public static int ic_launcher = 2130968586;
        public static int market_all = 2130968587;
        public static int market_beef = 2130968588;
        public static int market_bran = 2130968589;
        public static int market_breeding_pigs = 2130968590;
        public static int market_broilers = 2130968591;
        public static int market_cattle = 2130968592;
        public static int market_chicken_meat = 2130968593;
        public static int market_chicks = 2130968594;
        public static int market_compound_feed = 2130968595;
        public static int market_corn = 2130968596;
        public static int market_cull_hens = 2130968597;
        public static int market_cull_sows = 2130968598;
        public static int market_duck_eggs = 2130968599;
        public static int market_duck_meat = 2130968600;
        public static int market_ducklings = 2130968601;
        public static int market_ducks = 2130968602;
        public static int market_eggs = 2130968603;
        public static int market_geese = 2130968604;
        public static int market_goat_milk = 2130968605;
        public static int market_goose_eggs = 2130968606;
        public static int market_goose_meat = 2130968607;
        public static int market_milk = 2130968608;
        public static int market_mutton = 2130968609;
        public static int market_piglets = 2130968610;
        public static int market_pigs = 2130968611;
        public static int market_pork = 2130968612;
        public static int market_sheep = 2130968613;
        public static int market_soybean_meal = 2130968614;
        public static int market_soybeans = 2130968615;
        public static int market_wheat = 2130968616;
        public static int member_about = 2130968617;
        public static int member_all = 2130968618;
        public static int member_company = 2130968619;
        public static int member_contact = 2130968620;
        public static int member_discussion = 2130968621;
        public static int member_draft = 2130968622;
        public static int member_edit = 2130968623;
        public static int member_favorite = 2130968624;
        public static int member_files = 2130968625;
        public static int member_friend = 2130968626;
        public static int member_history = 2130968627;
        public static int member_intro = 2130968628;
        public static int member_learn = 2130968629;
        public static int member_like = 2130968630;
        public static int member_logout = 2130968631;
        public static int member_message = 2130968632;
        public static int member_navigation = 2130968633;
        public static int member_news = 2130968634;
        public static int member_notification = 2130968635;
        public static int member_product = 2130968636;
        public static int member_profile = 2130968637;
        public static int member_publish = 2130968638;
        public static int member_quote = 2130968639;
        public static int member_settings = 2130968640;
        public static int member_suggestion = 2130968641;
        public static int member_system = 2130968642;
        public static int member_tool = 2130968643;
        public static int member_verify = 2130968644;
        public static int member_visitor = 2130968645;
        public static int member_works = 2130968646;
        public static int nav_forum = 2130968647;
        public static int nav_home = 2130968648;
        public static int nav_menu = 2130968649;
        public static int nav_my = 2130968650;
        public static int nav_prices = 2130968651;
        public static int nav_product = 2130968652;
        public static int reader_comments = 2130968666;
        public static int reader_refresh = 2130968667;
        public static int reader_share = 2130968668;

        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 2131427328;
        public static int data_extraction_rules = 2131427329;

        private xml() {}
    }
}
