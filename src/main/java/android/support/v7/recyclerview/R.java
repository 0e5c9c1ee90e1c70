package android.support.v7.recyclerview;

public final class R {

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296357;
        public static final int compat_button_inset_vertical_material = 2131296358;
        public static final int compat_button_padding_horizontal_material = 2131296359;
        public static final int compat_button_padding_vertical_material = 2131296360;
        public static final int compat_control_corner_material = 2131296361;
        public static final int fastscroll_default_thickness = 2131296395;
        public static final int fastscroll_margin = 2131296396;
        public static final int fastscroll_minimum_range = 2131296397;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296406;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131296407;
        public static final int item_touch_helper_swipe_escape_velocity = 2131296408;
        public static final int notification_action_icon_size = 2131296411;
        public static final int notification_action_text_size = 2131296412;
        public static final int notification_big_circle_margin = 2131296413;
        public static final int notification_content_margin_start = 2131296282;
        public static final int notification_large_icon_height = 2131296414;
        public static final int notification_large_icon_width = 2131296415;
        public static final int notification_main_column_padding_top = 2131296283;
        public static final int notification_media_narrow_margin = 2131296284;
        public static final int notification_right_icon_size = 2131296416;
        public static final int notification_right_side_padding_top = 2131296280;
        public static final int notification_small_icon_background_padding = 2131296417;
        public static final int notification_small_icon_size_as_large = 2131296418;
        public static final int notification_subtext_size = 2131296419;
        public static final int notification_top_pad = 2131296420;
        public static final int notification_top_pad_large_text = 2131296421;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130772212, 2130772213, 2130772214, 2130772215, 2130772216, 2130772217};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772218, 2130772219, 2130772220};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772253, 2130772254, 2130772255, 2130772256, 2130772257, 2130772258, 2130772259, 2130772260, 2130772261};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
