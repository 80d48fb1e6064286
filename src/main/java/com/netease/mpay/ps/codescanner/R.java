package com.netease.mpay.ps.codescanner;

public final class R {

    public static final class attr {
    }

    public static final class bool {
        public static final int unisdk__config_landscape = 2130968579;

        public static final int unisdk_common_isTablet = 2130968580;

    }

    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 2131034199;

        public static final int unisdk__anti_addiction_font_15 = 2131034200;

        public static final int unisdk__font_h15 = 2131034201;

        public static final int unisdk__font_h15_pressed = 2131034202;

        public static final int unisdk__font_h16 = 2131034203;

        public static final int unisdk__transparent = 2131034204;

        public static final int unisdk_alert_dialog__selector_font_h15 = 2131034205;

        public static final int netease_mpay_ps_codescanner__alert_background_color = 2131034285;

        public static final int netease_mpay_ps_codescanner__alert_button_font_color = 2131034287;

        public static final int netease_mpay_ps_codescanner__alert_divider_color = 2131034288;

        public static final int netease_mpay_ps_codescanner__alert_message_color = 2131034286;

        public static final int netease_mpay_ps_codescanner__background_color_black_transparent_09 = 2131034282;

        public static final int netease_mpay_ps_codescanner__button_white_background_pressed_color = 2131034284;

        public static final int netease_mpay_ps_codescanner__color_black_transparent_09 = 2131034278;

        public static final int netease_mpay_ps_codescanner__color_gray_66 = 2131034280;

        public static final int netease_mpay_ps_codescanner__color_green = 2131034281;

        public static final int netease_mpay_ps_codescanner__color_white = 2131034279;

        public static final int netease_mpay_ps_codescanner__font_color_gray = 2131034283;

    }

    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 2131099765;

        public static final int unisdk__anti_addiction_font_13 = 2131099766;

        public static final int unisdk__anti_addiction_font_15 = 2131099767;

        public static final int unisdk__btn_02_height = 2131099768;

        public static final int unisdk__btn_02_width = 2131099769;

        public static final int unisdk__dialog_content_max_height = 2131099770;

        public static final int unisdk__font_h15 = 2131099771;

        public static final int unisdk__font_h16 = 2131099772;

        public static final int unisdk__shadow_btn_02_landscape_height = 2131099773;

        public static final int unisdk__space_10 = 2131099774;

        public static final int unisdk__space_15 = 2131099775;

        public static final int unisdk__space_20 = 2131099776;

        public static final int unisdk__space_5 = 2131099777;

        public static final int unisdk__space_53 = 2131099778;

        public static final int unisdk__space_6 = 2131099779;

        public static final int unisdk__space_9 = 2131099780;

        public static final int unisdk__window_inner_02_height = 2131099781;

        public static final int unisdk__window_inner_02_width = 2131099782;

        public static final int netease_mpay_ps_codescanner__alert_dialog_button_height = 2131102982;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_button_margin_top = 2131102988;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_corner = 2131102989;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_message_margin_top = 2131102987;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_message_text = 2131102991;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_paddding_left = 2131102985;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_paddding_right = 2131102986;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_paddding_top = 2131102984;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_title_text = 2131102990;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog_width = 2131102983;

        public static final int netease_mpay_ps_codescanner__login_panel_padding_horizontal = 2131102992;

        public static final int netease_mpay_ps_codescanner__login_panel_padding_vertical = 2131102993;

        public static final int netease_mpay_ps_codescanner__login_scancode_err_dialog_width = 2131102995;

        public static final int netease_mpay_ps_codescanner__login_text_normal = 2131102994;

    }

    public static final class drawable {
        public static final int unisdk_alert_dialog__img_bg = 2131165309;

        public static final int unisdk_alert_dialog__negative_btn = 2131165310;

        public static final int unisdk_alert_dialog__negative_btn_normal = 2131165311;

        public static final int unisdk_alert_dialog__negative_btn_pressed = 2131165312;

        public static final int unisdk_alert_dialog__positive_btn = 2131165313;

        public static final int unisdk_alert_dialog__positive_btn_normal = 2131165314;

        public static final int unisdk_alert_dialog__positive_btn_pressed = 2131165315;

        public static final int unisdk_webview_close = 2131165316;

        public static final int netease_mpay_ps_codescanner__alert_dialog_background = 2131165490;

        public static final int netease_mpay_ps_codescanner__alert_dialog_left_button = 2131165491;

        public static final int netease_mpay_ps_codescanner__alert_dialog_left_button_state_pressed = 2131165492;

        public static final int netease_mpay_ps_codescanner__alert_dialog_right_button = 2131165493;

        public static final int netease_mpay_ps_codescanner__alert_dialog_right_button_state_pressed = 2131165494;

        public static final int netease_mpay_ps_codescanner__alert_dialog_single_button = 2131165495;

        public static final int netease_mpay_ps_codescanner__alert_dialog_single_button_state_pressed = 2131165496;

    }

    public static final class id {
        public static final int unisdk__alert_btn_divider = 2131230997;

        public static final int unisdk__alert_dialog_footer = 2131230998;

        public static final int unisdk__alert_dialog_selector = 2131230999;

        public static final int unisdk__alert_message = 2131231000;

        public static final int unisdk__alert_negative = 2131231001;

        public static final int unisdk__alert_positive = 2131231002;

        public static final int unisdk__alert_title = 2131231003;

        public static final int progressBar1 = 2131230891;

        public static final int netease_mpay_ps_codescanner__button_dividing_line = 2131231290;

        public static final int netease_mpay_ps_codescanner__alert_message = 2131231288;

        public static final int netease_mpay_ps_codescanner__alert_negative = 2131231289;

        public static final int netease_mpay_ps_codescanner__alert_positive = 2131231291;

        public static final int netease_mpay_ps_codescanner__alert_title = 2131231287;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog = 2131231286;

        public static final int netease_mpay_ps_codescanner__login_text = 2131231292;

    }

    public static final class layout {
        public static final int unisdk_alert_dialog_view = 2131427374;

        public static final int unisdk_webview_progressdialog = 2131427376;

        public static final int netease_mpay_ps_codescanner__login_alert_dialog = 2131427433;

        public static final int netease_mpay_ps_codescanner__login_progress_dialog = 2131427434;

    }

    public static final class string {
        public static final int unisdk_alert_dialog_info = 2131558440;

        public static final int unisdk_alert_dialog_positive = 2131558441;

        public static final int unisdk_alert_dialog_tips = 2131558442;

        public static final int netease_mpay_ps_codescanner__attention = 2131558639;

        public static final int netease_mpay_ps_codescanner__cancel = 2131558641;

        public static final int netease_mpay_ps_codescanner__confirmed = 2131558640;

        public static final int netease_mpay_ps_codescanner__in_login_progress = 2131558643;

        public static final int netease_mpay_ps_codescanner__in_progress = 2131558642;

        public static final int netease_mpay_ps_codescanner__login_confirms = 2131558644;

        public static final int netease_mpay_ps_codescanner__network_err_client_protocol = 2131558649;

        public static final int netease_mpay_ps_codescanner__network_err_cmwap_bad_network = 2131558653;

        public static final int netease_mpay_ps_codescanner__network_err_data_parsing = 2131558652;

        public static final int netease_mpay_ps_codescanner__network_err_fetchurl_others = 2131558651;

        public static final int netease_mpay_ps_codescanner__network_err_illegal_param = 2131558645;

        public static final int netease_mpay_ps_codescanner__network_err_invalid_url_address = 2131558656;

        public static final int netease_mpay_ps_codescanner__network_err_no_perr_certificate = 2131558654;

        public static final int netease_mpay_ps_codescanner__network_err_no_perr_certificate_date_error = 2131558655;

        public static final int netease_mpay_ps_codescanner__network_err_param_encoding = 2131558646;

        public static final int netease_mpay_ps_codescanner__network_err_request_method = 2131558650;

        public static final int netease_mpay_ps_codescanner__network_err_server_read = 2131558648;

        public static final int netease_mpay_ps_codescanner__network_err_server_status = 2131558647;

        public static final int netease_mpay_ps_codescanner__scan_err_payment_uid = 2131558657;

        public static final int netease_mpay_ps_codescanner__scan_err_qrcode = 2131558658;

    }

    public static final class style {
        public static final int unisdk_webview_dialog = 2131624305;

        public static final int NeteaseUniSDK = 2131624324;

        public static final int NeteaseUniSDK_Window = 2131624325;

        public static final int NeteaseUniSDK_Window_02 = 2131624326;

        public static final int NeteaseUniSDK_Window_02_Dialog = 2131624327;

        public static final int NeteaseUniSDK_AlertDialog = 2131624328;

        public static final int NeteaseUniSDK_FontTheme = 2131624329;

        public static final int NeteaseUniSDK_FontTheme_H15 = 2131624330;

        public static final int NeteaseUniSDK_FontTheme_H16 = 2131624331;

        public static final int NeteaseUniSDK_Shadow = 2131624332;

        public static final int NeteaseUniSDK_Shadow_02 = 2131624333;

        public static final int NeteaseUniSDK_AntiAddiction = 2131624334;

        public static final int NeteaseUniSDK_AntiAddiction_FontTheme = 2131624335;

        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H13 = 2131624336;

        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H15 = 2131624337;

        public static final int NeteaseMpayCodeScanner_AlertDialog = 2131624322;

        public static final int NeteaseMpayCodeScanner_Login_ProgressDialog = 2131624323;

    }

}
