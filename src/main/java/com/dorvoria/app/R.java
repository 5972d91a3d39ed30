package com.dorvoria.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int club_clash = 2130968577;
        public static int goal_intro_poster = 2130968597;
        public static int ic_launcher_foreground = 2130968600;
        public static int ic_launcher_monochrome = 2130968601;
        public static int launch_background = 2130968602;
        public static int launch_emblem = 2130968603;
        public static int notice_badge_ac_milan = 2130968604;
        public static int notice_badge_aek_athens = 2130968605;
        public static int notice_badge_arsenal = 2130968606;
        public static int notice_badge_arsenal_fc = 2130968607;
        public static int notice_badge_atleti = 2130968608;
        public static int notice_badge_atletico_de_madrid = 2130968609;
        public static int notice_badge_atletico_madrid = 2130968610;
        public static int notice_badge_bangkok_united = 2130968611;
        public static int notice_badge_barca = 2130968612;
        public static int notice_badge_barcelona = 2130968613;
        public static int notice_badge_bayern = 2130968614;
        public static int notice_badge_bayern_munchen = 2130968615;
        public static int notice_badge_bayern_munich = 2130968616;
        public static int notice_badge_bg_pathum = 2130968617;
        public static int notice_badge_bg_pathum_united = 2130968618;
        public static int notice_badge_borussia_dortmund = 2130968619;
        public static int notice_badge_buriram = 2130968620;
        public static int notice_badge_buriram_united = 2130968621;
        public static int notice_badge_bvb = 2130968622;
        public static int notice_badge_chelsea = 2130968623;
        public static int notice_badge_chelsea_fc = 2130968624;
        public static int notice_badge_club_atletico_de_madrid = 2130968625;
        public static int notice_badge_coventry = 2130968626;
        public static int notice_badge_coventry_city = 2130968627;
        public static int notice_badge_dortmund = 2130968628;
        public static int notice_badge_fc_barcelona = 2130968629;
        public static int notice_badge_fc_bayern_munchen = 2130968630;
        public static int notice_badge_fc_internazionale_milano = 2130968631;
        public static int notice_badge_inter = 2130968632;
        public static int notice_badge_inter_milan = 2130968633;
        public static int notice_badge_internazionale = 2130968634;
        public static int notice_badge_juventus = 2130968635;
        public static int notice_badge_juventus_fc = 2130968636;
        public static int notice_badge_liverpool = 2130968637;
        public static int notice_badge_liverpool_fc = 2130968638;
        public static int notice_badge_man_city = 2130968639;
        public static int notice_badge_man_united = 2130968640;
        public static int notice_badge_man_utd = 2130968641;
        public static int notice_badge_manchester_city = 2130968642;
        public static int notice_badge_manchester_city_fc = 2130968643;
        public static int notice_badge_manchester_united = 2130968644;
        public static int notice_badge_manchester_united_fc = 2130968645;
        public static int notice_badge_manchester_utd = 2130968646;
        public static int notice_badge_mancity = 2130968647;
        public static int notice_badge_manutd = 2130968648;
        public static int notice_badge_milan = 2130968649;
        public static int notice_badge_muangthong = 2130968650;
        public static int notice_badge_muangthong_united = 2130968651;
        public static int notice_badge_napoli = 2130968652;
        public static int notice_badge_paris_saint_germain = 2130968653;
        public static int notice_badge_paris_sg = 2130968654;
        public static int notice_badge_psg = 2130968655;
        public static int notice_badge_real_madrid = 2130968656;
        public static int notice_badge_real_madrid_cf = 2130968657;
        public static int notice_badge_spurs = 2130968658;
        public static int notice_badge_ssc_napoli = 2130968659;
        public static int notice_badge_tottenham = 2130968660;
        public static int notice_badge_tottenham_hotspur = 2130968661;
        public static int notice_badge_tottenham_hotspur_fc = 2130968662;
        public static int notice_badge_villarreal = 2130968663;
        public static int notice_club_1346 = 2130968664;
        public static int notice_club_157 = 2130968665;
        public static int notice_club_165 = 2130968666;
        public static int notice_club_2769 = 2130968667;
        public static int notice_club_2770 = 2130968668;
        public static int notice_club_2780 = 2130968669;
        public static int notice_club_2786 = 2130968670;
        public static int notice_club_33 = 2130968671;
        public static int notice_club_40 = 2130968672;
        public static int notice_club_42 = 2130968673;
        public static int notice_club_47 = 2130968674;
        public static int notice_club_489 = 2130968675;
        public static int notice_club_49 = 2130968676;
        public static int notice_club_492 = 2130968677;
        public static int notice_club_496 = 2130968678;
        public static int notice_club_50 = 2130968679;
        public static int notice_club_505 = 2130968680;
        public static int notice_club_529 = 2130968681;
        public static int notice_club_530 = 2130968682;
        public static int notice_club_533 = 2130968683;
        public static int notice_club_541 = 2130968684;
        public static int notice_club_575 = 2130968685;
        public static int notice_club_85 = 2130968686;
        public static int notification_icon = 2130968694;
        public static int signature_mark = 2130968700;
        public static int spotlight_panel = 2130968701;
        public static int spotlight_pill = 2130968702;

        private drawable() {}
    }
    public static final class font {
        public static int plex_bold = 2131034112;
        public static int plex_medium = 2131034113;
        public static int plex_regular = 2131034114;
        public static int plex_semibold = 2131034115;
        public static int plex_thai = 2131034116;

        private font() {}
    }
    public static final class color {
        public static int signature_lime = 2130837519;
        public static int signature_navy = 2130837520;

        private color() {}
    }
    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }
    public static final class raw {
        public static int goal_intro = 2131361794;

        private raw() {}
    }
    public static final class id {
        public static int away_crest = 2131099690;
        public static int away_initial = 2131099691;
        public static int away_original = 2131099692;
        public static int home_crest = 2131099698;
        public static int home_initial = 2131099699;
        public static int home_original = 2131099700;
        public static int spotlight_away = 2131099716;
        public static int spotlight_home = 2131099717;
        public static int spotlight_time = 2131099718;
        public static int spotlight_vs = 2131099719;

        private id() {}
    }
    public static final class layout {
        public static int spotlight_card = 2131230727;
        public static int spotlight_compact = 2131230728;
        public static int spotlight_teams = 2131230729;

        private layout() {}
    }
    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131427328;
        public static int com_google_firebase_crashlytics_version_control_info = 2131427329;
        public static int gcm_defaultSenderId = 2131427349;
        public static int google_api_key = 2131427350;
        public static int google_app_id = 2131427351;
        public static int google_crash_reporting_api_key = 2131427352;
        public static int google_storage_bucket = 2131427353;
        public static int notice_name_ac_milan = 2131427354;
        public static int notice_name_aek_athens = 2131427355;
        public static int notice_name_afc_ajax = 2131427356;
        public static int notice_name_ajax = 2131427357;
        public static int notice_name_arsenal = 2131427358;
        public static int notice_name_arsenal_fc = 2131427359;
        public static int notice_name_as_monaco = 2131427360;
        public static int notice_name_as_monaco_fc = 2131427361;
        public static int notice_name_atalanta = 2131427362;
        public static int notice_name_atalanta_bc = 2131427363;
        public static int notice_name_atleti = 2131427364;
        public static int notice_name_atletico_de_madrid = 2131427365;
        public static int notice_name_atletico_madrid = 2131427366;
        public static int notice_name_bangkok_united = 2131427367;
        public static int notice_name_barca = 2131427368;
        public static int notice_name_barcelona = 2131427369;
        public static int notice_name_bayer_04_leverkusen = 2131427370;
        public static int notice_name_bayer_leverkusen = 2131427371;
        public static int notice_name_bayern = 2131427372;
        public static int notice_name_bayern_munchen = 2131427373;
        public static int notice_name_bayern_munich = 2131427374;
        public static int notice_name_benfica = 2131427375;
        public static int notice_name_bg_pathum = 2131427376;
        public static int notice_name_bg_pathum_united = 2131427377;
        public static int notice_name_borussia_dortmund = 2131427378;
        public static int notice_name_brighton = 2131427379;
        public static int notice_name_brighton_and_hove_albion = 2131427380;
        public static int notice_name_brighton_hove_albion = 2131427381;
        public static int notice_name_brighton_hove_albion_fc = 2131427382;
        public static int notice_name_buriram = 2131427383;
        public static int notice_name_buriram_united = 2131427384;
        public static int notice_name_bvb = 2131427385;
        public static int notice_name_chelsea = 2131427386;
        public static int notice_name_chelsea_fc = 2131427387;
        public static int notice_name_club_atletico_de_madrid = 2131427388;
        public static int notice_name_coventry = 2131427389;
        public static int notice_name_coventry_city = 2131427390;
        public static int notice_name_crystal_palace = 2131427391;
        public static int notice_name_crystal_palace_fc = 2131427392;
        public static int notice_name_dortmund = 2131427393;
        public static int notice_name_fc_barcelona = 2131427394;
        public static int notice_name_fc_bayern_munchen = 2131427395;
        public static int notice_name_fc_internazionale_milano = 2131427396;
        public static int notice_name_inter = 2131427397;
        public static int notice_name_inter_milan = 2131427398;
        public static int notice_name_internazionale = 2131427399;
        public static int notice_name_juventus = 2131427400;
        public static int notice_name_juventus_fc = 2131427401;
        public static int notice_name_leverkusen = 2131427402;
        public static int notice_name_liverpool = 2131427403;
        public static int notice_name_liverpool_fc = 2131427404;
        public static int notice_name_lyon = 2131427405;
        public static int notice_name_man_city = 2131427406;
        public static int notice_name_man_united = 2131427407;
        public static int notice_name_man_utd = 2131427408;
        public static int notice_name_manchester_city = 2131427409;
        public static int notice_name_manchester_city_fc = 2131427410;
        public static int notice_name_manchester_united = 2131427411;
        public static int notice_name_manchester_united_fc = 2131427412;
        public static int notice_name_manchester_utd = 2131427413;
        public static int notice_name_mancity = 2131427414;
        public static int notice_name_manutd = 2131427415;
        public static int notice_name_marseille = 2131427416;
        public static int notice_name_milan = 2131427417;
        public static int notice_name_monaco = 2131427418;
        public static int notice_name_muangthong = 2131427419;
        public static int notice_name_muangthong_united = 2131427420;
        public static int notice_name_napoli = 2131427421;
        public static int notice_name_olympique_de_marseille = 2131427422;
        public static int notice_name_olympique_lyonnais = 2131427423;
        public static int notice_name_olympique_marseille = 2131427424;
        public static int notice_name_paris_saint_germain = 2131427425;
        public static int notice_name_paris_sg = 2131427426;
        public static int notice_name_psg = 2131427427;
        public static int notice_name_real_madrid = 2131427428;
        public static int notice_name_real_madrid_cf = 2131427429;
        public static int notice_name_real_sociedad = 2131427430;
        public static int notice_name_real_sociedad_de_futbol = 2131427431;
        public static int notice_name_sl_benfica = 2131427432;
        public static int notice_name_sport_lisboa_e_benfica = 2131427433;
        public static int notice_name_spurs = 2131427434;
        public static int notice_name_ssc_napoli = 2131427435;
        public static int notice_name_tottenham = 2131427436;
        public static int notice_name_tottenham_hotspur = 2131427437;
        public static int notice_name_tottenham_hotspur_fc = 2131427438;
        public static int notice_name_villarreal = 2131427439;
        public static int project_id = 2131427440;

        private string() {}
    }
}
