package com.jalvalor.dazi_app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int cdn_about_1 = 2130968577;
        public static int cdn_about_2 = 2130968578;
        public static int cdn_altleft = 2130968579;
        public static int cdn_altright = 2130968580;
        public static int cdn_backquote = 2130968581;
        public static int cdn_backslash = 2130968582;
        public static int cdn_bracketleft = 2130968583;
        public static int cdn_bracketright = 2130968584;
        public static int cdn_c_credit = 2130968585;
        public static int cdn_comma = 2130968586;
        public static int cdn_digit0 = 2130968587;
        public static int cdn_digit1 = 2130968588;
        public static int cdn_digit2 = 2130968589;
        public static int cdn_digit3 = 2130968590;
        public static int cdn_digit4 = 2130968591;
        public static int cdn_digit5 = 2130968592;
        public static int cdn_digit6 = 2130968593;
        public static int cdn_digit7 = 2130968594;
        public static int cdn_digit8 = 2130968595;
        public static int cdn_digit9 = 2130968596;
        public static int cdn_enter = 2130968597;
        public static int cdn_equal = 2130968598;
        public static int cdn_error = 2130968599;
        public static int cdn_keya = 2130968600;
        public static int cdn_keyb = 2130968601;
        public static int cdn_keyc = 2130968602;
        public static int cdn_keyd = 2130968603;
        public static int cdn_keye = 2130968604;
        public static int cdn_keyf = 2130968605;
        public static int cdn_keyg = 2130968606;
        public static int cdn_keyh = 2130968607;
        public static int cdn_keyi = 2130968608;
        public static int cdn_keyj = 2130968609;
        public static int cdn_keyk = 2130968610;
        public static int cdn_keyl = 2130968611;
        public static int cdn_keym = 2130968612;
        public static int cdn_keyn = 2130968613;
        public static int cdn_keyo = 2130968614;
        public static int cdn_keyp = 2130968615;
        public static int cdn_keyq = 2130968616;
        public static int cdn_keyr = 2130968617;
        public static int cdn_keys = 2130968618;
        public static int cdn_keyt = 2130968619;
        public static int cdn_keyu = 2130968620;
        public static int cdn_keyv = 2130968621;
        public static int cdn_keyw = 2130968622;
        public static int cdn_keyx = 2130968623;
        public static int cdn_keyy = 2130968624;
        public static int cdn_keyz = 2130968625;
        public static int cdn_l_clock = 2130968626;
        public static int cdn_l_lesson = 2130968627;
        public static int cdn_l_lock = 2130968628;
        public static int cdn_l_logo = 2130968629;
        public static int cdn_l_next = 2130968630;
        public static int cdn_l_pinyin_bg = 2130968631;
        public static int cdn_left = 2130968632;
        public static int cdn_logo_1 = 2130968633;
        public static int cdn_m_pk_rank = 2130968634;
        public static int cdn_m_vip_ad = 2130968635;
        public static int cdn_m_vip_course = 2130968636;
        public static int cdn_m_vip_featu = 2130968637;
        public static int cdn_m_vip_kefu = 2130968638;
        public static int cdn_minus = 2130968639;
        public static int cdn_my_about = 2130968640;
        public static int cdn_my_contact = 2130968641;
        public static int cdn_my_next = 2130968642;
        public static int cdn_my_pc = 2130968643;
        public static int cdn_my_record = 2130968644;
        public static int cdn_my_setting = 2130968645;
        public static int cdn_p_accuracy = 2130968646;
        public static int cdn_p_continue = 2130968647;
        public static int cdn_p_more = 2130968648;
        public static int cdn_p_pause = 2130968649;
        public static int cdn_p_refresh = 2130968650;
        public static int cdn_p_speed = 2130968651;
        public static int cdn_p_time = 2130968652;
        public static int cdn_pc = 2130968653;
        public static int cdn_period = 2130968654;
        public static int cdn_pf_duck = 2130968655;
        public static int cdn_pf_lianxi = 2130968656;
        public static int cdn_pr_playbtn = 2130968657;
        public static int cdn_quote = 2130968658;
        public static int cdn_right = 2130968659;
        public static int cdn_s_play_icon = 2130968660;
        public static int cdn_semicolon = 2130968661;
        public static int cdn_shiftleft = 2130968662;
        public static int cdn_shiftright = 2130968663;
        public static int cdn_slash = 2130968664;
        public static int cdn_space = 2130968665;
        public static int cdn_t_chinese = 2130968666;
        public static int cdn_t_english = 2130968667;
        public static int cdn_tab = 2130968668;
        public static int cdn_v_preview1 = 2130968669;
        public static int cdn_yazi = 2130968670;
        public static int duck_cheer_1 = 2130968671;
        public static int duck_cheer_2 = 2130968672;
        public static int duck_cheer_3 = 2130968673;
        public static int duck_cheer_4 = 2130968674;
        public static int duck_cheer_5 = 2130968675;
        public static int duck_cheer_6 = 2130968676;
        public static int duck_cheer_7 = 2130968677;
        public static int duck_sad_1 = 2130968678;
        public static int duck_sad_2 = 2130968679;
        public static int duck_sad_3 = 2130968680;
        public static int duck_sad_4 = 2130968681;
        public static int duck_sad_5 = 2130968682;
        public static int duck_sad_6 = 2130968683;
        public static int duck_sad_7 = 2130968684;
        public static int ic_pay_alipay = 2130968691;
        public static int ic_pay_checked = 2130968692;
        public static int ic_pay_unchecked = 2130968693;
        public static int launch_duck = 2130968694;
        public static int launch_duck_frame_01 = 2130968695;
        public static int launch_duck_frame_02 = 2130968696;
        public static int launch_duck_frame_03 = 2130968697;
        public static int launch_duck_frame_04 = 2130968698;
        public static int launch_duck_frame_05 = 2130968699;
        public static int launch_duck_frame_06 = 2130968700;
        public static int launch_duck_frame_07 = 2130968701;
        public static int launch_duck_frame_08 = 2130968702;
        public static int tab_mine = 2130968716;
        public static int tab_minehl = 2130968717;
        public static int tab_pinyin = 2130968718;
        public static int tab_pinyinhl = 2130968719;
        public static int tab_rank = 2130968720;
        public static int tab_rankhl = 2130968721;
        public static int tab_typing = 2130968722;
        public static int tab_typinghl = 2130968723;

        private drawable() {
        }
    }

    public static final class raw {
        public static int bgm1 = 2131296256;
        public static int bgm3 = 2131296257;
        public static int bgm6 = 2131296258;
        public static int click = 2131296259;
        public static int countdown3 = 2131296260;
        public static int enter = 2131296261;
        public static int error = 2131296262;
        public static int feedback_fail = 2131296263;
        public static int feedback_success = 2131296264;
        public static int good = 2131296265;
        public static int leave = 2131296266;
        public static int win1 = 2131296267;
        public static int win2 = 2131296268;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_Jalvalor = 2131427338;

        private style() {
        }
    }
}
