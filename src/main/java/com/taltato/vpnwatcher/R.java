package com.taltato.vpnwatcher;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int dark_gray=0x7f050003;
        public static final int dark_green=0x7f050002;
        public static final int gray=0x7f050000;
        public static final int green=0x7f050001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int app_background=0x7f020000;
        public static final int background=0x7f020001;
        public static final int bg_cell=0x7f020002;
        public static final int bg_cell_active=0x7f020003;
        public static final int bg_cell_first=0x7f020004;
        public static final int bg_cell_first_active=0x7f020005;
        public static final int bg_cell_last=0x7f020006;
        public static final int bg_cell_last_active=0x7f020007;
        public static final int bg_conn_widget_bottom=0x7f020008;
        public static final int bg_conn_widget_top=0x7f020009;
        public static final int btn_action=0x7f02000a;
        public static final int btn_action_disabled=0x7f02000b;
        public static final int btn_action_pressed=0x7f02000c;
        public static final int btn_cancel=0x7f02000d;
        public static final int btn_cancel_pressed=0x7f02000e;
        public static final int btn_green=0x7f02000f;
        public static final int btn_red=0x7f020010;
        public static final int btn_refresh=0x7f020011;
        public static final int btn_refresh_disabled=0x7f020012;
        public static final int btn_refresh_pressed=0x7f020013;
        public static final int cell_single=0x7f020014;
        public static final int cell_single_active=0x7f020015;
        public static final int ic_launcher=0x7f020016;
        public static final int item=0x7f020017;
        public static final int item_first=0x7f020018;
        public static final int item_last=0x7f020019;
        public static final int item_single=0x7f02001a;
        public static final int logo=0x7f02001b;
        public static final int progress_blank=0x7f02001c;
        public static final int progress_full=0x7f02001d;
        public static final int splash_image=0x7f02001e;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0017;
        public static final int activity_results_bottom_btns=0x7f0a000b;
        public static final int activity_results_root=0x7f0a000a;
        public static final int ad_view_progress=0x7f0a0012;
        public static final int ad_view_results=0x7f0a000e;
        public static final int check=0x7f0a0003;
        public static final int close=0x7f0a000d;
        public static final int country=0x7f0a0000;
        public static final int item_ping=0x7f0a0016;
        public static final int item_provider=0x7f0a0015;
        public static final int item_root=0x7f0a0013;
        public static final int item_title=0x7f0a0014;
        public static final int last_updated_at=0x7f0a0008;
        public static final int last_updated_text=0x7f0a0007;
        public static final int list=0x7f0a0009;
        public static final int number_of_providers=0x7f0a0002;
        public static final int provider=0x7f0a0001;
        public static final int refresh=0x7f0a0006;
        public static final int rescan=0x7f0a000c;
        public static final int result_cancel=0x7f0a0011;
        public static final int result_loading=0x7f0a000f;
        public static final int result_progress=0x7f0a0010;
        public static final int select_type_text=0x7f0a0005;
        public static final int splash=0x7f0a0004;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_pick=0x7f030001;
        public static final int activity_results=0x7f030002;
        public static final int item=0x7f030003;
        public static final int single_item=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class raw {
        public static final int servers=0x7f040000;
    }
    public static final class string {
        public static final int ADMOB_PROGRESS_BANNER=0x7f070006;
        public static final int ADMOB_PROGRESS_LEADERBOARD=0x7f070007;
        public static final int ADMOB_RESULTS_BANNER=0x7f070008;
        public static final int ADMOB_RESULTS_LEADERBOARD=0x7f070009;
        public static final int action_settings=0x7f070001;
        public static final int all_providers=0x7f070005;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
        public static final int select_country=0x7f070003;
        public static final int select_vpn_provider=0x7f070004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
