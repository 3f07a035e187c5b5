package com.pelmelio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131034121;
        public static int ic_launcher_foreground = 2131034122;
        public static int ic_launcher_monochrome = 2131034123;
        public static int widget_bg = 2131034137;
    }

    public static final class font {
        private font() {}

        public static int jetbrains_mono = 2131099648;
        public static int manrope = 2131099649;
        public static int sora = 2131099650;
    }

    public static final class id {
        private id() {}

        public static int w_battery = 2131165293;
        public static int w_hr = 2131165294;
        public static int w_label = 2131165295;
        public static int w_root = 2131165296;
        public static int w_score = 2131165297;
        public static int w_steps = 2131165298;
    }

    public static final class layout {
        private layout() {}

        public static int widget_vitals = 2131296265;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427331;
        public static int tile_walk = 2131427425;
        public static int widget_description = 2131427428;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131623936;
        public static int file_paths = 2131623937;
        public static int widget_vitals_info = 2131623938;
    }
}
