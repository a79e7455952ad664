package com.lanbero.gamesdk;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {

        }
        public static final int network_config = 2131623944;
        public static final int file_paths = 2131623942;
    }

    public static final class string {
        private string() {

        }
        public static final int app_name = 2131427368;
    }
}
