package com.soldeto.verifyedittext;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int bgFocus = 2130903112;
        public static final int bgNormal = 2130903113;
        public static final int codeLength = 2130903198;
        public static final int codeMargin = 2130903199;
        public static final int codeStyle = 2130903200;
        public static final int codeTextColor = 2130903201;
        public static final int codeTextSize = 2130903202;
        public static final int focusContentColor = 2130903317;
        public static final int focusStrokeColor = 2130903318;
        public static final int isBold = 2130903375;
        public static final int isNumber = 2130903378;
        public static final int isShowPwd = 2130903383;
        public static final int normalContentColor = 2130903577;
        public static final int normalStrokeColor = 2130903578;
        public static final int strokeSize = 2130903699;
        public static final int tvHeight = 2130903840;
        public static final int tvWidth = 2130903841;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int verify_line_bg_focus = 2131165612;
        public static final int verify_line_bg_normal = 2131165613;
        public static final int verify_oval_bg_focus = 2131165614;
        public static final int verify_oval_bg_normal = 2131165615;
        public static final int verify_rectangel_bg_normal = 2131165616;
        public static final int verify_rectangle_bg_focus = 2131165617;
    }

    public static final class id {
        private id() {
        }

        public static final int et_code = 2131296439;
        public static final int et_code2 = 2131296440;
        public static final int ll_code = 2131296598;
        public static final int tv_code1 = 2131296789;
        public static final int tv_code2 = 2131296790;
        public static final int tv_code3 = 2131296791;
        public static final int tv_code4 = 2131296792;
        public static final int v1 = 2131296865;
        public static final int v2 = 2131296866;
        public static final int v3 = 2131296867;
        public static final int v4 = 2131296868;
    }

    public static final class layout {
        private layout() {
        }

        public static final int verify = 2131493052;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689501;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] PhoneCode = {2130903112, 2130903113, 2130903198, 2130903199, 2130903200, 2130903201, 2130903202, 2130903317, 2130903318, 2130903375, 2130903378, 2130903383, 2130903577, 2130903578, 2130903699, 2130903840, 2130903841};
        public static final int PhoneCode_bgFocus = 0;
        public static final int PhoneCode_bgNormal = 1;
        public static final int PhoneCode_codeLength = 2;
        public static final int PhoneCode_codeMargin = 3;
        public static final int PhoneCode_codeStyle = 4;
        public static final int PhoneCode_codeTextColor = 5;
        public static final int PhoneCode_codeTextSize = 6;
        public static final int PhoneCode_focusContentColor = 7;
        public static final int PhoneCode_focusStrokeColor = 8;
        public static final int PhoneCode_isBold = 9;
        public static final int PhoneCode_isNumber = 10;
        public static final int PhoneCode_isShowPwd = 11;
        public static final int PhoneCode_normalContentColor = 12;
        public static final int PhoneCode_normalStrokeColor = 13;
        public static final int PhoneCode_strokeSize = 14;
        public static final int PhoneCode_tvHeight = 15;
        public static final int PhoneCode_tvWidth = 16;
    }
}
