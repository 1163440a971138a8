package com.soltebex.pay.impl.pp;

public final class R {

    public static final class drawable {
        public static final int cio_card_io_logo = 0x7f08011f;
        public static final int cio_ic_amex = 0x7f080120;
        public static final int cio_ic_discover = 0x7f080121;
        public static final int cio_ic_jcb = 0x7f080122;
        public static final int cio_ic_mastercard = 0x7f080123;
        public static final int cio_ic_paypal_monogram = 0x7f080124;
        public static final int cio_ic_visa = 0x7f080125;
        public static final int cio_paypal_logo = 0x7f080126;
    }



    public static final class string {

        public static final int app_name = 0x7f0f0025;
    }
}
