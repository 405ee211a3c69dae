package com.solnefen.digitalhuman;

/**
 * 应用资源ID定义类
 */
public final class R {
    private R() {
        // Prevent instantiation
    }

    public static final class mipmap {
        private mipmap() {
            // Prevent instantiation
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class color {
        private color() {
            // Prevent instantiation
        }

        public static int ic_launcher_background = 2131034207;
    }

    public static final class style {
        private style() {
            // Prevent instantiation
        }

        public static int Theme_SolnefenLive = 2131755636;
    }
}
