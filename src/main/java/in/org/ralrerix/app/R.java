package in.org.ralrerix.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int brand_mark = 2130968576;
        public static int ic_gem_monochrome = 2130968577;
        public static int ic_launcher_foreground = 2130968578;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296256;
        public static int error_certificate = 2131296257;
        public static int error_graphics = 2131296258;
        public static int error_message = 2131296259;
        public static int error_title = 2131296260;
        public static int fullscreen = 2131296261;
        public static int no_browser = 2131296262;
        public static int opening = 2131296263;
        public static int refresh = 2131296264;
        public static int retry = 2131296265;
        public static int return_lobby = 2131296266;
        public static int unsupported_link = 2131296268;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RalreRix = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {
        }
    }
}
