package ai.dalnorio.companion;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg;
        public static int card;
        public static int field;
        public static int ink;
        public static int muted;
        public static int pink;
        public static int violet;
        static {
            bg = 2131034145;
            card = 2131034154;
            field = 2131034172;
            ink = 2131034177;
            muted = 2131034190;
            pink = 2131034193;
            violet = 2131034216;
        }
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_primary;
        public static int btn_soft;
        public static int field_bg;
        public static int ic_launcher_fg;
        public static int ic_plane;
        public static int ic_stat;
        public static int panel_bg;
        static {
            btn_primary = 2131165267;
            btn_soft = 2131165272;
            field_bg = 2131165292;
            ic_launcher_fg = 2131165295;
            ic_plane = 2131165296;
            ic_stat = 2131165297;
            panel_bg = 2131165310;
        }
    }

    public static final class id {
        private id() {}
        public static int analyze;
        public static int bot;
        public static int close;
        public static int fab;
        public static int full;
        public static int hide;
        public static int input;
        public static int lang;
        public static int lang_en;
        public static int lang_hi;
        public static int lang_hinglish;
        public static int paste;
        public static int perm_info;
        public static int pick;
        public static int progress;
        public static int result;
        public static int scroll;
        public static int settings;
        public static int status;
        public static int toggle;
        public static int turn_off;
        static {
            analyze = 2131230783;
            bot = 2131230788;
            close = 2131230795;
            fab = 2131230810;
            full = 2131230813;
            hide = 2131230815;
            input = 2131230824;
            lang = 2131230826;
            lang_en = 2131230827;
            lang_hi = 2131230828;
            lang_hinglish = 2131230829;
            paste = 2131230847;
            perm_info = 2131230848;
            pick = 2131230849;
            progress = 2131230850;
            result = 2131230854;
            scroll = 2131230858;
            settings = 2131230873;
            status = 2131230885;
            toggle = 2131230910;
            turn_off = 2131230913;
        }
    }

    public static final class layout {
        private layout() {}
        public static int activity_main;
        public static int panel;
        static {
            activity_main = 2131427356;
            panel = 2131427364;
        }
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher;
        static {
            ic_launcher = 2131492864;
        }
    }

    public static final class string {
        private string() {}
        public static int allow;
        public static int analyze;
        public static int app_name;
        public static int bubble_desc;
        public static int check_title;
        public static int close;
        public static int disable_bot;
        public static int enable_bot;
        public static int error_generic;
        public static int fab;
        public static int floating_now;
        public static int full;
        public static int hide_bot;
        public static int hint;
        public static int image_failed;
        public static int image_no_text;
        public static int intro;
        public static int lang_en;
        public static int lang_hi;
        public static int lang_hinglish;
        public static int last_error;
        public static int media_denied;
        public static int media_title;
        public static int media_why;
        public static int mic_denied;
        public static int need_text;
        public static int no_screenshot;
        public static int notif_channel;
        public static int notif_hidden;
        public static int notif_on;
        public static int notif_text;
        public static int oem_help;
        public static int overlay_blocked;
        public static int paste;
        public static int paste_blocked;
        public static int perm_info;
        public static int perm_title;
        public static int phone_settings;
        public static int pick;
        public static int pick_instead;
        public static int privacy_note;
        public static int qr_failed;
        public static int qr_none;
        public static int reading_image;
        public static int review_then_check;
        public static int show_bot;
        public static int step_battery;
        public static int step_oem;
        public static int step_overlay;
        public static int tagline;
        public static int thinking;
        public static int turn_off;
        public static int voice_missing;
        public static int voice_prompt;
        static {
            allow = 2131558427;
            analyze = 2131558428;
            app_name = 2131558430;
            bubble_desc = 2131558431;
            check_title = 2131558432;
            close = 2131558433;
            disable_bot = 2131558452;
            enable_bot = 2131558453;
            error_generic = 2131558454;
            fab = 2131558455;
            floating_now = 2131558456;
            full = 2131558457;
            hide_bot = 2131558458;
            hint = 2131558459;
            image_failed = 2131558460;
            image_no_text = 2131558461;
            intro = 2131558462;
            lang_en = 2131558463;
            lang_hi = 2131558464;
            lang_hinglish = 2131558465;
            last_error = 2131558466;
            media_denied = 2131558467;
            media_title = 2131558468;
            media_why = 2131558469;
            mic_denied = 2131558470;
            need_text = 2131558471;
            no_screenshot = 2131558472;
            notif_channel = 2131558473;
            notif_hidden = 2131558474;
            notif_on = 2131558475;
            notif_text = 2131558476;
            oem_help = 2131558477;
            overlay_blocked = 2131558478;
            paste = 2131558479;
            paste_blocked = 2131558480;
            perm_info = 2131558481;
            perm_title = 2131558482;
            phone_settings = 2131558483;
            pick = 2131558484;
            pick_instead = 2131558485;
            privacy_note = 2131558486;
            qr_failed = 2131558487;
            qr_none = 2131558488;
            reading_image = 2131558489;
            review_then_check = 2131558490;
            show_bot = 2131558492;
            step_battery = 2131558494;
            step_oem = 2131558495;
            step_overlay = 2131558496;
            tagline = 2131558497;
            thinking = 2131558498;
            turn_off = 2131558499;
            voice_missing = 2131558500;
            voice_prompt = 2131558501;
        }
    }

    public static final class style {
        private style() {}
        public static int Btn;
        public static int Btn_Primary;
        public static int Field;
        public static int Theme_DalnoRio;
        static {
            Btn = 2131624097;
            Btn_Primary = 2131624098;
            Field = 2131624099;
            Theme_DalnoRio = 2131624205;
        }
    }
}
