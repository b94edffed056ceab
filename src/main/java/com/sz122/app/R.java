package com.sz122.app;

public final class R {

    public static final class drawable {
        public static final int about = 2130837504;
        public static final int exit = 2130837505;
        public static final int home = 2130837506;
        public static final int icon = 2130837507;
        public static final int reback = 2130837508;
        public static final int refresh = 2130837509;
    }

    public static final class id {
        public static final int Explorer = 2131034113;
        public static final int help_Text = 2131034112;
        public static final int update_progress = 2131034114;
    }

    public static final class layout {
        public static final int about = 2130903040;
        public static final int main = 2130903041;
        public static final int updatemanager = 2130903042;
    }

    public static final class string {
        public static final int about = 2130968580;
        public static final int app_name = 2130968576;
        public static final int exit = 2130968581;
        public static final int hello = 2130968583;
        public static final int home = 2130968579;
        public static final int reback = 2130968582;
        public static final int refresh = 2130968578;
        public static final int soft_update_cancel = 2130968590;
        public static final int soft_update_info = 2130968586;
        public static final int soft_update_later = 2130968588;
        public static final int soft_update_no = 2130968584;
        public static final int soft_update_title = 2130968585;
        public static final int soft_update_updatebtn = 2130968587;
        public static final int soft_updating = 2130968589;
        public static final int url = 2130968577;
    }

    public static final class attr {
    }
}
