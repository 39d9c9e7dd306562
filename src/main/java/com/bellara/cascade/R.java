package com.bellara.cascade;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f06000a;
        public static final int activity_vertical_margin=0x7f06000b;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
    }
    public static final class color {
        public static final int province_line_border=0x7f090000;
        public static final int zhuti=0x7f090001;
    }
    public static final class drawable {
        public static final int btn_select=0x7f020036;
        public static final int ic_launcher=0x7f0200d4;
        public static final int wheel_bg=0x7f02026f;
        public static final int wheel_val=0x7f020270;
    }
    public static final class id {
        public static final int action_settings=0x7f0c02cc;
        public static final int btn_confirm=0x7f0c004e;
        public static final int id_city=0x7f0c004d;
        public static final int id_province=0x7f0c004c;
    }
    public static final class layout {
        public static final int activity_main=0x7f030009;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080001;
        public static final int AppTheme=0x7f080002;
        public static final int MyDialogStyle=0x7f080003;
    }
}
