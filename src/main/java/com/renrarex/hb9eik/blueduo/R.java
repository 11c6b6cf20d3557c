package com.renrarex.hb9eik.blueduo;

public final class R {

    public static final class color {
        public static int colorAccent = 2131034153;
        public static int colorPrimary = 2131034154;
        public static int colorPrimaryDark = 2131034155;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_square = 2131165263;

        private drawable() {
        }
    }

    public static final class id {
        public static int first = 2131230803;
        public static int graphcontainer = 2131230806;
        public static int myText = 2131230823;
        public static int slider = 2131230857;
        public static int smeter = 2131230858;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int BlueDuo = 2131558400;
        public static int app_name = 2131558429;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {
        }
    }

    private R() {
    }
}
