package com.lanbero.gamesdk.plugin.recordlogin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int rlogin_bg = 0x7f0600df;
        public static final int rlogin_btnlogin = 0x7f0600e0;
        public static final int rlogin_input_bg = 0x7f0600e1;
        public static final int rlogin_line_gray_b_gray = 0x7f0600e2;
        public static final int rlogin_line_gray_b_white = 0x7f0600e3;
        public static final int rlogin_loginbg = 0x7f0600e4;
        public static final int rlogin_rounded_edittext = 0x7f0600e5;
        public static final int rlogin_rounded_rn_gray = 0x7f0600e6;
        public static final int rlogin_rounded_rn_white = 0x7f0600e7;
    }

    public static final class id {
        private id() {
        }

        public static final int rlogin_bg = 0x7f070106;
        public static final int rlogin_btn_login = 0x7f070107;
        public static final int rlogin_et_psw = 0x7f070108;
        public static final int rlogin_et_username = 0x7f070109;
        public static final int rlogin_layout_force_realname_bottom_view = 0x7f07010a;
        public static final int rlogin_layout_realname_bottom_view = 0x7f07010b;
        public static final int rlogin_rn_btn_close = 0x7f07010c;
        public static final int rlogin_rn_btn_submit = 0x7f07010d;
        public static final int rlogin_rn_btn_submit2 = 0x7f07010e;
        public static final int rlogin_rn_et_idcard = 0x7f07010f;
        public static final int rlogin_rn_et_realname = 0x7f070110;
    }

    public static final class layout {
        private layout() {
        }

        public static final int recordlogin_login_layout = 0x7f090048;
        public static final int recordlogin_realname_layout = 0x7f090049;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0b0028;
    }

    public static final class color {
        private color() {
        }

        public static final int text_color = 0x7f040083;
    }
}
