package dev.tasks.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131099748;
    }

    public static final class font {
        private font() {}
        public static int carlito_bold = 2131165184;
        public static int carlito_regular = 2131165185;
    }

    public static final class color {
        private color() {}
        public static int ground = 2130968626;
        public static int ic_launcher_background = 2130968629;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tasks = 2131624205;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;
    }
}
