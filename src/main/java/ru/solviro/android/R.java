package ru.solviro.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_saif = 2130968582;
        public static int ic_vpn_notification = 2130968583;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131427328;
        public static int network_security_config = 2131427329;

        private xml() {}
    }

    public static final class style {
        public static int Theme_SolviRo = 2131296265;

        private style() {}
    }
}
