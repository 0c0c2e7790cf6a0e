package cn.com.sytator.zentracode;

public final class R {
    public static final class xml {
        public static final int backup = 2131230720;
    }

    public static final class style {
        public static final int Theme_Zentra = 2131165184;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int auth_details = 2131099649;
        public static final int auth_title = 2131099650;
        public static final int back = 2131099651;
        public static final int blocked = 2131099652;
        public static final int browser = 2131099653;
        public static final int busy = 2131099654;
        public static final int close = 2131099655;
        public static final int file_unavailable = 2131099656;
        public static final int go_on = 2131099657;
        public static final int no_handler = 2131099658;
        public static final int offline = 2131099659;
        public static final int opening = 2131099660;
        public static final int page_error = 2131099661;
        public static final int pay_details = 2131099662;
        public static final int pay_ok = 2131099663;
        public static final int pay_title = 2131099664;
        public static final int preparing = 2131099665;
        public static final int retry = 2131099666;
        public static final int save_failed = 2131099667;
        public static final int saved = 2131099668;
        public static final int saving = 2131099669;
        public static final int server = 2131099670;
        public static final int site_title = 2131099671;
        public static final int store = 2131099672;
        public static final int timeout = 2131099673;
        public static final int unauthorized = 2131099674;
        public static final int unavailable = 2131099675;
    }

    public static final class layout {
        public static final int main = 2131034112;
        public static final int page = 2131034113;
    }

    public static final class id {
        public static final int back = 2130968576;
        public static final int browser = 2130968577;
        public static final int close = 2130968578;
        public static final int container = 2130968579;
        public static final int load = 2130968580;
        public static final int message = 2130968581;
        public static final int panel = 2130968582;
        public static final int retry = 2130968583;
        public static final int root = 2130968584;
        public static final int spinner = 2130968585;
        public static final int title = 2130968586;
        public static final int transfer = 2130968587;
    }

    public static final class drawable {
        public static final int button = 2130903040;
        public static final int launcher = 2130903041;
        public static final int launcher_background = 2130903042;
        public static final int logo_mark = 2130903043;
    }

    public static final class color {
        public static final int body = 2130837504;
        public static final int brand = 2130837505;
        public static final int link = 2130837506;
        public static final int paper = 2130837507;
        public static final int title = 2130837508;
    }

    public static final class bool {
        public static final int light_bars = 2130771968;
    }
}
