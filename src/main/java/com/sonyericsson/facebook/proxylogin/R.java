package com.sonyericsson.facebook.proxylogin;

public final class R {
    public static final class xml {
        public static final int account_authenticator=0x7f040000;
        public static final int contacts=0x7f040001;
        public static final int default_settings=0x7f040002;
        public static final int fbi_account_settings=0x7f040003;
        public static final int preferences=0x7f040004;
    }
    public static final class style {
        public static final int BidiNoTitleBarTheme=0x7f060001;
        public static final int BidiTheme=0x7f060000;
        public static final int DisconnectTap=0x7f060003;
        public static final int DoneButton=0x7f060005;
        public static final int LoginCompleteDescription=0x7f060007;
        public static final int LoginCompleteProfileImage=0x7f06000a;
        public static final int LoginCompleteTabletButton=0x7f06000b;
        public static final int LoginCompleteTitle=0x7f060006;
        public static final int ProfileImage=0x7f060004;
        public static final int SonyMobileLikeDescription=0x7f060009;
        public static final int SonyMobileLikeTitle=0x7f060008;
        public static final int Username=0x7f060002;
    }
    public static final class string {
        public static final int account_type=0x7f050000;
        public static final int app_name=0x7f050002;
        public static final int auth_label=0x7f050003;
        public static final int default_account_name=0x7f050001;
        public static final int facebook_postviewer_explorebytouch_like=0x7f050028;
        public static final int fbservice_accept_remove_account_txt=0x7f050022;
        public static final int fbservice_account_limit_txt=0x7f050013;
        public static final int fbservice_account_settings_header_txt=0x7f05001b;
        public static final int fbservice_account_settings_summary_txt=0x7f05001d;
        public static final int fbservice_account_settings_title_txt=0x7f05001c;
        public static final int fbservice_app_settings_account_title_txt=0x7f050020;
        public static final int fbservice_app_settings_disconnect_txt=0x7f05001f;
        public static final int fbservice_app_settings_title_txt=0x7f05001e;
        public static final int fbservice_disclaimer_title=0x7f050015;
        public static final int fbservice_disclamer_message=0x7f050026;
        public static final int fbservice_done_button_txt=0x7f050016;
        public static final int fbservice_enable_fbi_checkbox_summary_txt=0x7f050005;
        public static final int fbservice_enable_fbi_checkbox_title_txt=0x7f050006;
        public static final int fbservice_fbi_message_autosync_info_title_txt=0x7f050007;
        public static final int fbservice_fbi_message_autosync_info_txt=0x7f050008;
        public static final int fbservice_fbi_notification_authorise_header_txt=0x7f050009;
        public static final int fbservice_fbi_notification_authorise_info_txt=0x7f05000a;
        public static final int fbservice_fbi_notification_enable_header_txt=0x7f05000b;
        public static final int fbservice_fbi_notification_enable_info_txt=0x7f05000c;
        public static final int fbservice_generic_error_toast=0x7f050025;
        public static final int fbservice_login_failed_txt=0x7f050014;
        public static final int fbservice_network_error_toast=0x7f050024;
        public static final int fbservice_no_facebook_account_txt=0x7f050012;
        public static final int fbservice_remove_account_message=0x7f050023;
        public static final int fbservice_remove_account_title_txt=0x7f050021;
        public static final int fbservice_semc_acount_sync_settings_summary_txt=0x7f05000d;
        public static final int fbservice_semc_acount_sync_settings_title_txt=0x7f05000e;
        public static final int fbservice_semcsettings_summary_txt=0x7f05000f;
        public static final int fbservice_semcsettings_title_txt=0x7f050010;
        public static final int fbservice_settings_button_txt=0x7f050011;
        public static final int fbservice_welcome_screen_description=0x7f050018;
        public static final int fbservice_welcome_screen_like_description=0x7f05001a;
        public static final int fbservice_welcome_screen_like_title=0x7f050019;
        public static final int fbservice_welcome_screen_title=0x7f050017;
        public static final int gui_accept_terms_txt=0x7f050004;
        public static final int ts_facebook_disclamer_no_traffic_cost_message=0x7f050027;
    }
    public static final class layout {
        public static final int login_complete=0x7f030000;
        public static final int login_complete_split=0x7f030001;
        public static final int settingslist=0x7f030002;
    }
    public static final class id {
        public static final int contentFrame=0x7f07000d;
        public static final int disconnect_facebook=0x7f070012;
        public static final int done_button=0x7f070013;
        public static final int login_complete_description=0x7f070001;
        public static final int login_complete_done_button=0x7f070009;
        public static final int login_complete_title=0x7f070000;
        public static final int profileFrame=0x7f07000a;
        public static final int profileImageFrame=0x7f07000b;
        public static final int profile_image=0x7f07000c;
        public static final int signOutCategoryContent=0x7f070010;
        public static final int signOutCategoryHeader=0x7f07000f;
        public static final int sign_out=0x7f07000e;
        public static final int sony_mobile_page_layout=0x7f070003;
        public static final int sony_mobile_page_like_button=0x7f070007;
        public static final int sony_mobile_page_like_description=0x7f070008;
        public static final int sony_mobile_page_like_title=0x7f070006;
        public static final int sony_mobile_profile_image=0x7f070005;
        public static final int sony_mobile_profile_image_frame=0x7f070004;
        public static final int username=0x7f070011;
        public static final int welcome_screen_splash=0x7f070002;
    }
    public static final class drawable {
        public static final int btn_normal=0x7f020000;
        public static final int btn_normal_focused=0x7f020001;
        public static final int btn_pressed=0x7f020002;
        public static final int but_like_normal=0x7f020003;
        public static final int but_like_normal_on=0x7f020004;
        public static final int facebook_icon=0x7f020005;
        public static final int facebook_popup_title_icn=0x7f020006;
        public static final int fbi_background_highlight=0x7f020007;
        public static final int fbi_facebook_application=0x7f020008;
        public static final int fbi_facebook_notification_authorise=0x7f020009;
        public static final int fbi_facebook_notification_enable=0x7f02000a;
        public static final int fbi_generic_highlight_icn=0x7f02000b;
        public static final int fbi_profile_image_dummy_icn=0x7f02000c;
        public static final int ic_fb_semc_minitab_selected=0x7f02000d;
        public static final int splash=0x7f02000e;
        public static final int tablet_button_selector=0x7f02000f;
        public static final int user_image_frame=0x7f020010;
    }
    public static final class attr {
    }
}
