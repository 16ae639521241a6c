package com.brariza.app;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}
        public static int message = 0x7f090000;
        public static int radio_pshhk = 0x7f090001;
        public static int summon = 0x7f090002;
        public static int tag_call = 0x7f090003;
    }

    public static final class string {
        private string() {}
        public static int pda_server_url = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
