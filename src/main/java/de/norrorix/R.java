package de.norrorix;

public final class R {
    private R() {}

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f11006e;
        public static int google_storage_bucket = 0x7f110075;
        public static int project_id = 0x7f1100f3;
        public static int google_api_key = 0x7f110072;
        public static int google_crash_reporting_api_key = 0x7f110074;
        public static int google_app_id = 0x7f110073;
        public static int app_name = 0x7f11001e;
        public static int title_activity_main = 0x7f110104;
        public static int package_name = 0x7f1100ed;
        public static int custom_url_scheme = 0x7f110051;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f06006e;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000d;
        public static int AppTheme_NoActionBar = 0x7f12000c;

        private style() {}
    }

    public static final class drawable {
        public static int splash = 0x7f08011d;
        public static int btn_primary_bg = 0x7f080081;
        public static int btn_danger_bg = 0x7f08007f;
        public static int card_bg = 0x7f080086;
        public static int marker_incident = 0x7f0800d1;
        public static int pill_indigo_bg = 0x7f080118;
        public static int ic_launcher_background = 0x7f0800b2;
        public static int ic_launcher_foreground = 0x7f0800b3;
        public static int ic_notification = 0x7f0800c0;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0004;
        public static int ic_launcher_background = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class id {
        public static int tvLage = 0x7f09021b;
        public static int mapView = 0x7f090118;
        public static int tvSondersignal = 0x7f09021f;
        public static int tvObjekt = 0x7f09021d;
        public static int overlayDeactivate = 0x7f09017f;
        public static int tvTelefon = 0x7f090220;
        public static int btnComing = 0x7f09006d;
        public static int tvAlarmTime = 0x7f090219;
        public static int tvAddress = 0x7f090217;
        public static int tvAlarmDate = 0x7f090218;
        public static int tvMissionId = 0x7f09021c;
        public static int containerAlarmgruppen = 0x7f090091;
        public static int svAlarmgruppen = 0x7f0901e0;
        public static int tvKeyword = 0x7f09021a;
        public static int tvPatient = 0x7f09021e;
        public static int btnNotComing = 0x7f09006e;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001f;
        public static int activity_alarm = 0x7f0c001c;

        private layout() {}
    }

    public static final class raw {
        public static int siren = 0x7f100001;

        private raw() {}
    }

    public static final class xml {
        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140002;
        public static int locales_config = 0x7f140004;

        private xml() {}
    }
}
