package chat.qrm;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 2131034176;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_tab_bulletin = 2131165301;
        public static int ic_tab_chats    = 2131165302;
        public static int ic_tab_map      = 2131165303;
        public static int ic_tab_me       = 2131165304;
        public static int ic_tab_rooms    = 2131165305;
    }

    public static final class font {
        private font() { }
        public static int nunito_medium      = 2131230720;
        public static int nunito_regular     = 2131230721;
        public static int nunito_semibold    = 2131230722;
        public static int ubuntu_mono_bold   = 2131230723;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher            = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class style {
        private style() { }
        public static int Theme_QRM = 2131755285;
    }
}
