package com.selbeza.cysgj.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int download = 0x7f0e0005;

        private xml() {}
    }
}
