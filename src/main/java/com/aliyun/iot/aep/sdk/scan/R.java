package com.aliyun.iot.aep.sdk.scan;

public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static final int beep = 2131623937;
    }
    public static final  class id{
        private id(){}

        public static final int textview_resultview_des = 2131231580;
        public static final int imageview_resultview_view = 2131231112;
    }
    public static final class string {
        private string() {
        }

        public static final int nofoundbarcode = 2131690238;
        public static final int app_name = 2131689892;
    }

    public static  final class color{
        private color(){}

        public static final int transparent = 2131034395;
        public static final int viewfinder_mask = 2131034401;
        public static final int contents_text = 2131034273;
        public static final int scancolor = 2131034376;
        public static final int result_view = 2131034371;
        public static final int result_text = 2131034370;
        public static final int status_text = 2131034381;
        public static final int encode_view = 2131034291;
        public static final int color_tranblack = 2131034235;
        public static final int color_white_gray = 2131034239;
        public static final int result_points = 2131034369;
        public static final int color_white = 2131034238;
        public static final int possible_result_points = 2131034355;
        public static final int viewfinder_laser = 2131034400;
        public static final int color_gray = 2131034232;
        public static final int result_minor_text = 2131034368;
    }

    public static  final class drawable {
        private drawable(){}

        public static final int rect_round_white_bg = 2131165627;
    }

    public static final class layout{
        private layout(){}

        public static final int view_showalbumpic = 2131427597;
    }
}
