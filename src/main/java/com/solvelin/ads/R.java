package com.solvelin.ads;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int analytics = 2131820544;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FontFamily = { R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, 2130968832, R.attr.fontWeight, 2130969126 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] LoadingImageView = { R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131689774;
        public static final int TextAppearance_Compat_Notification_Info = 2131689775;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689776;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689777;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689778;
        public static final int TextAppearance_Compat_Notification_Media = 2131689779;
        public static final int TextAppearance_Compat_Notification_Time = 2131689780;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689781;
        public static final int TextAppearance_Compat_Notification_Title = 2131689782;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689783;
        public static final int Widget_Compat_NotificationActionContainer = 2131689982;
        public static final int Widget_Compat_NotificationActionText = 2131689983;
    }

    public static final class string {
        private string() {}

        public static final int common_google_play_services_enable_button = 2131623989;
        public static final int common_google_play_services_enable_text = 2131623990;
        public static final int common_google_play_services_enable_title = 2131623991;
        public static final int common_google_play_services_install_button = 2131623992;
        public static final int common_google_play_services_install_text = 2131623993;
        public static final int common_google_play_services_install_title = 2131623994;
        public static final int common_google_play_services_notification_channel_name = 2131623995;
        public static final int common_google_play_services_notification_ticker = 2131623996;
        public static final int common_google_play_services_unknown_issue = 2131623997;
        public static final int common_google_play_services_unsupported_text = 2131623998;
        public static final int common_google_play_services_update_button = 2131623999;
        public static final int common_google_play_services_update_text = 2131624000;
        public static final int common_google_play_services_update_title = 2131624001;
        public static final int common_google_play_services_updating_text = 2131624002;
        public static final int common_google_play_services_wear_update_text = 2131624003;
        public static final int common_open_on_phone = 2131624004;
        public static final int common_signin_button_text = 2131624005;
        public static final int common_signin_button_text_long = 2131624006;
        public static final int debug_call_location = 2131624007;
        public static final int status_bar_notification_info_overflow = 2131624046;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131492947;
        public static final int notification_action_tombstone = 2131492948;
        public static final int notification_media_action = 2131492949;
        public static final int notification_media_cancel_action = 2131492950;
        public static final int notification_template_big_media = 2131492951;
        public static final int notification_template_big_media_custom = 2131492952;
        public static final int notification_template_big_media_narrow = 2131492953;
        public static final int notification_template_big_media_narrow_custom = 2131492954;
        public static final int notification_template_custom_big = 2131492955;
        public static final int notification_template_icon_group = 2131492956;
        public static final int notification_template_lines_media = 2131492957;
        public static final int notification_template_media = 2131492958;
        public static final int notification_template_media_custom = 2131492959;
        public static final int notification_template_part_chronometer = 2131492960;
        public static final int notification_template_part_time = 2131492961;
    }

    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 2131361797;
        public static final int google_play_services_version = 2131361801;
        public static final int status_bar_notification_info_maxnum = 2131361808;
    }

    public static final class id {
        private id() {}

        public static final int action0 = 2131296264;
        public static final int action_container = 2131296283;
        public static final int action_divider = 2131296287;
        public static final int action_image = 2131296288;
        public static final int action_text = 2131296297;
        public static final int actions = 2131296299;
        public static final int adjust_height = 2131296308;
        public static final int adjust_width = 2131296312;
        public static final int async = 2131296317;
        public static final int auto = 2131296318;
        public static final int blocking = 2131296321;
        public static final int cancel_action = 2131296324;
        public static final int chronometer = 2131296329;
        public static final int dark = 2131296372;
        public static final int end_padder = 2131296389;
        public static final int forever = 2131296403;
        public static final int icon = 2131296417;
        public static final int icon_group = 2131296418;
        public static final int icon_only = 2131296419;
        public static final int info = 2131296424;
        public static final int italic = 2131296426;
        public static final int light = 2131296437;
        public static final int line1 = 2131296438;
        public static final int line3 = 2131296439;
        public static final int media_actions = 2131296445;
        public static final int none = 2131296462;
        public static final int normal = 2131296463;
        public static final int notification_background = 2131296464;
        public static final int notification_main_column = 2131296465;
        public static final int notification_main_column_container = 2131296466;
        public static final int right_icon = 2131296514;
        public static final int right_side = 2131296515;
        public static final int standard = 2131296563;
        public static final int status_bar_latest_event_content = 2131296565;
        public static final int text = 2131296575;
        public static final int text2 = 2131296576;
        public static final int time = 2131296589;
        public static final int title = 2131296590;
        public static final int wide = 2131296613;
    }

    public static final class drawable {
        private drawable() {}

        public static final int common_full_open_on_phone = 2131230835;
        public static final int common_google_signin_btn_icon_dark = 2131230836;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230837;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230838;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230839;
        public static final int common_google_signin_btn_icon_disabled = 2131230840;
        public static final int common_google_signin_btn_icon_light = 2131230841;
        public static final int common_google_signin_btn_icon_light_focused = 2131230842;
        public static final int common_google_signin_btn_icon_light_normal = 2131230843;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230844;
        public static final int common_google_signin_btn_text_dark = 2131230845;
        public static final int common_google_signin_btn_text_dark_focused = 2131230846;
        public static final int common_google_signin_btn_text_dark_normal = 2131230847;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230848;
        public static final int common_google_signin_btn_text_disabled = 2131230849;
        public static final int common_google_signin_btn_text_light = 2131230850;
        public static final int common_google_signin_btn_text_light_focused = 2131230851;
        public static final int common_google_signin_btn_text_light_normal = 2131230852;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230853;
        public static final int googleg_disabled_color_18 = 2131230865;
        public static final int googleg_standard_color_18 = 2131230866;
        public static final int notification_action_background = 2131230915;
        public static final int notification_bg = 2131230916;
        public static final int notification_bg_low = 2131230917;
        public static final int notification_bg_low_normal = 2131230918;
        public static final int notification_bg_low_pressed = 2131230919;
        public static final int notification_bg_normal = 2131230920;
        public static final int notification_bg_normal_pressed = 2131230921;
        public static final int notification_icon_background = 2131230922;
        public static final int notification_template_icon_bg = 2131230923;
        public static final int notification_template_icon_low_bg = 2131230924;
        public static final int notification_tile_bg = 2131230925;
        public static final int notify_panel_notification_icon_bg = 2131230926;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131165274;
        public static final int compat_button_inset_vertical_material = 2131165275;
        public static final int compat_button_padding_horizontal_material = 2131165276;
        public static final int compat_button_padding_vertical_material = 2131165277;
        public static final int compat_control_corner_material = 2131165278;
        public static final int notification_action_icon_size = 2131165391;
        public static final int notification_action_text_size = 2131165392;
        public static final int notification_big_circle_margin = 2131165393;
        public static final int notification_content_margin_start = 2131165394;
        public static final int notification_large_icon_height = 2131165395;
        public static final int notification_large_icon_width = 2131165396;
        public static final int notification_main_column_padding_top = 2131165397;
        public static final int notification_media_narrow_margin = 2131165398;
        public static final int notification_right_icon_size = 2131165399;
        public static final int notification_right_side_padding_top = 2131165400;
        public static final int notification_small_icon_background_padding = 2131165401;
        public static final int notification_small_icon_size_as_large = 2131165402;
        public static final int notification_subtext_size = 2131165403;
        public static final int notification_top_pad = 2131165404;
        public static final int notification_top_pad_large_text = 2131165405;
    }

    public static final class color {
        private color() {}

        public static final int common_google_signin_btn_text_dark = 2131099690;
        public static final int common_google_signin_btn_text_dark_default = 2131099691;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099692;
        public static final int common_google_signin_btn_text_dark_focused = 2131099693;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099694;
        public static final int common_google_signin_btn_text_light = 2131099695;
        public static final int common_google_signin_btn_text_light_default = 2131099696;
        public static final int common_google_signin_btn_text_light_disabled = 2131099697;
        public static final int common_google_signin_btn_text_light_focused = 2131099698;
        public static final int common_google_signin_btn_text_light_pressed = 2131099699;
        public static final int common_google_signin_btn_tint = 2131099700;
        public static final int notification_action_color_filter = 2131099765;
        public static final int notification_icon_bg_color = 2131099766;
        public static final int notification_material_background_media_default_color = 2131099767;
        public static final int primary_text_default_material_dark = 2131099772;
        public static final int ripple_material_light = 2131099782;
        public static final int secondary_text_default_material_dark = 2131099783;
        public static final int secondary_text_default_material_light = 2131099784;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class attr {
        private attr() {}

        public static final int buttonSize = 2130968669;
        public static final int circleCrop = 2130968705;
        public static final int colorScheme = 2130968732;
        public static final int font = 2130968822;
        public static final int fontProviderAuthority = 2130968825;
        public static final int fontProviderCerts = 2130968826;
        public static final int fontProviderFetchStrategy = 2130968827;
        public static final int fontProviderFetchTimeout = 2130968828;
        public static final int fontProviderPackage = 2130968829;
        public static final int fontProviderQuery = 2130968830;
        public static final int fontStyle = 2130968831;
        public static final int fontWeight = 2130968833;
        public static final int imageAspectRatio = 2130968862;
        public static final int imageAspectRatioAdjust = 2130968863;
        public static final int scopeUris = 2130968967;
    }

    public static final class array {
        private array() {}

        public static final int ads_platforms = 2130903042;
        public static final int test_devices = 2130903044;
    }
}
