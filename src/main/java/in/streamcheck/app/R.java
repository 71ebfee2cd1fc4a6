package in.streamcheck.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int etInput = 0x7f0800c2;
        public static int btnModeFull = 0x7f08006c;
        public static int btnModeServer = 0x7f08006d;
        public static int tvModeNote = 0x7f0801ff;
        public static int btnStart = 0x7f08006e;
        public static int tvStatus = 0x7f080202;
        public static int progressBar = 0x7f08017d;
        public static int resultsCard = 0x7f080184;
        public static int tvVerdict = 0x7f080203;
        public static int tvAccount = 0x7f0801fa;
        public static int tvExpiry = 0x7f0801fc;
        public static int tvChannels = 0x7f0801fb;
        public static int pingGauge = 0x7f080179;
        public static int tvGaugeValue = 0x7f0801fd;
        public static int gaugeContainer = 0x7f0800db;
        public static int tvPing = 0x7f080201;
        public static int tvJitter = 0x7f0801fe;
        public static int tvOpenSite = 0x7f080200;
        public static int etM3uHost = 0x7f0800c3;
        public static int etM3uUser = 0x7f0800c6;
        public static int etM3uPass = 0x7f0800c5;
        public static int btnM3uGenerate = 0x7f08006a;
        public static int m3uOutputBox = 0x7f080108;
        public static int etM3uOutput = 0x7f0800c4;
        public static int btnM3uCopy = 0x7f080069;
        public static int btnM3uShare = 0x7f08006b;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_input = 0x7f07007e;
        public static int bg_mode_selected = 0x7f07007f;
        public static int bg_gradient_button = 0x7f07007d;
        public static int bg_stat = 0x7f070080;
        public static int bg_card = 0x7f07007c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class color {
        private color() {}
        public static int sc_bg = 0x7f050308;
        public static int sc_violet = 0x7f05030a;
        public static int sc_cyan = 0x7f050309;
    }

    public static final class style {
        private style() {}
        public static int Theme_StreamCheck = 0x7f100275;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
