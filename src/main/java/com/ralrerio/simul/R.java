package com.ralrerio.simul;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623965;
        public static int start = 2131624137;
        public static int stop = 2131624151;
        public static int camera = 2131623975;
        public static int album = 2131623963;
        public static int code_hint = 2131623980;
        public static int get_code = 2131624011;
        public static int claim = 2131623976;
        public static int bonus_left_fmt = 2131623967;
        public static int daily_left_fmt = 2131624002;
        public static int enter_friend_code = 2131624010;
        public static int mine_prefix = 2131624104;
        public static int quota_exhausted = 2131624119;
        public static int invite_pill = 2131624029;
        public static int invite_sheet_title = 2131624031;
        public static int invite_sheet_desc = 2131624030;
        public static int my_invite_code = 2131624105;
        public static int copy = 2131624001;
        public static int copied = 2131624000;
        public static int share_invite = 2131624131;
        public static int share_msg_fmt = 2131624132;
        public static int paste = 2131624114;
        public static int done = 2131624008;
        public static int ref_err_empty = 2131624123;
        public static int ref_err_invalid = 2131624124;
        public static int ref_err_net = 2131624126;
        public static int ref_err_self = 2131624127;
        public static int ref_err_already = 2131624122;
        public static int ref_err_limit = 2131624125;
        public static int ref_ok = 2131624128;
        public static int invited_progress_fmt = 2131624032;
        public static int clear_history = 2131623977;
        public static int tap_when_done = 2131624158;
        public static int into_lang = 2131624028;
        public static int tab_talk = 2131624156;
        public static int tab_lecture = 2131624154;
        public static int tab_text = 2131624157;
        public static int tab_photo = 2131624155;
        public static int source_toggle = 2131624135;
        public static int text_placeholder = 2131624161;
        public static int text_output_placeholder = 2131624160;
        public static int translate = 2131624165;
        public static int photo_empty_hint = 2131624115;
        public static int photo_no_text = 2131624116;
        public static int photo_recognizing = 2131624117;
        public static int photo_translating = 2131624118;
        public static int show_original = 2131624133;
        public static int speak_aloud = 2131624136;
        public static int theirs_prefix = 2131624162;
        public static int status_preparing = 2131624147;
        public static int status_listening = 2131624143;
        public static int status_speaking_for_me = 2131624149;
        public static int status_no_mic_perm = 2131624144;
        public static int status_no_speech_service = 2131624145;
        public static int status_downloading_pack = 2131624142;
        public static int status_pack_failed = 2131624146;
        public static int status_ready = 2131624148;
        public static int status_stopped = 2131624150;
        public static int lang_en = 2131624034;
        public static int lang_zh = 2131624043;
        public static int lang_yue = 2131624042;
        public static int lang_wuu = 2131624041;
        public static int lang_ja = 2131624038;
        public static int lang_ko = 2131624039;
        public static int lang_fr = 2131624036;
        public static int lang_es = 2131624035;
        public static int lang_pt = 2131624040;
        public static int lang_de = 2131624033;
        public static int lang_it = 2131624037;
        public static int packs_title = 2131624113;
        public static int packs_subtitle = 2131624112;
        public static int pack_installed = 2131624111;
        public static int pack_download = 2131624109;
        public static int pack_downloading = 2131624110;
        public static int dialect_active = 2131624005;
        public static int dialect_use_btn = 2131624007;
        public static int dialect_builtin_ready = 2131624006;
        public static int connect_to_gen = 2131623999;
        public static int hotwords_packs_pill = 2131624012;
        public static int hw_btn_add = 2131624013;
        public static int hw_field_aliases = 2131624014;
        public static int hw_field_term = 2131624015;
        public static int hw_field_trans = 2131624016;
        public static int hw_filler_sub = 2131624017;
        public static int hw_filler_title = 2131624018;
        public static int hw_fuzzy_sub = 2131624019;
        public static int hw_fuzzy_title = 2131624020;
        public static int hw_restore_defaults = 2131624021;
        public static int hw_sheet_title = 2131624022;
        public static int hw_subtitle = 2131624023;
        public static int hw_tab_hotwords = 2131624024;
        public static int hw_tab_packs = 2131624025;
        public static int layout_auto = 2131624044;
        public static int layout_face = 2131624045;
        public static int layout_side = 2131624046;
        public static int offline_packs = 2131624108;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class drawable {
        public static int app_logo = 2131165263;

        private drawable() {}
    }

    /** XML resource ids. */
    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
