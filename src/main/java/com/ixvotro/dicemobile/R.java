package com.ixvotro.dicemobile;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int landscape_only = 2131034119;

        private bool() {
        }
    }

    public static final class color {
        public static int color_background = 2131099753;
        public static int color_main_accent = 2131099754;
        public static int devSettingsBackground = 2131099859;
        public static int iosCursorColor = 2131099904;
        public static int splashBackground = 2131100489;

        private color() {
        }
    }

    public static final class dimen {
        public static int progress_thumb_size = 2131165929;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_assets_images_carddummy = 2131230816;
        public static int app_assets_images_landingbg = 2131230817;
        public static int app_assets_images_loader = 2131230818;
        public static int app_assets_images_logo = 2131230819;
        public static int app_assets_images_ufc_fight17 = 2131230820;
        public static int card_dummy = 2131230883;
        public static int dce_activity_drawable = 2131230986;
        public static int dce_annotation_placeholder = 2131230987;
        public static int dce_play_list_item_placeholder = 2131230988;
        public static int ic_notification = 2131231329;
        public static int large_logo = 2131231408;
        public static int launch_screen = 2131231409;
        public static int launch_screen_bitmap = 2131231410;
        public static int native_splash_logo = 2131231561;
        public static int node_modules_livelike_reactnative_src_assets_images_avatar = 2131231563;
        public static int node_modules_livelike_reactnative_src_assets_images_bindark = 2131231564;
        public static int node_modules_livelike_reactnative_src_assets_images_binlight = 2131231565;
        public static int node_modules_livelike_reactnative_src_assets_images_blockdark = 2131231566;
        public static int node_modules_livelike_reactnative_src_assets_images_blocklight = 2131231567;
        public static int node_modules_livelike_reactnative_src_assets_images_closedark = 2131231568;
        public static int node_modules_livelike_reactnative_src_assets_images_closelight = 2131231569;
        public static int node_modules_livelike_reactnative_src_assets_images_flagdark = 2131231570;
        public static int node_modules_livelike_reactnative_src_assets_images_flaglight = 2131231571;
        public static int node_modules_livelike_reactnative_src_assets_images_gifdark = 2131231572;
        public static int node_modules_livelike_reactnative_src_assets_images_giflight = 2131231573;
        public static int node_modules_livelike_reactnative_src_assets_images_reactiondark = 2131231574;
        public static int node_modules_livelike_reactnative_src_assets_images_reactionlight = 2131231575;
        public static int node_modules_livelike_reactnative_src_assets_images_send = 2131231576;
        public static int node_modules_livelike_reactnative_src_assets_images_stickerdark = 2131231577;
        public static int node_modules_livelike_reactnative_src_assets_images_stickerlight = 2131231578;
        public static int node_modules_livelike_reactnative_src_assets_images_themedark = 2131231579;
        public static int node_modules_livelike_reactnative_src_assets_images_themelight = 2131231580;
        public static int node_modules_reactnative_libraries_customcomponents_navigationexperimental_assets_backicon = 2131231581;
        public static int node_modules_reactnativeexperimentalnavigation_assets_back = 2131231582;
        public static int node_modules_reactnativerouterflux_src_back_chevron = 2131231583;
        public static int node_modules_reactnativerouterflux_src_menu_burger = 2131231584;
        public static int rngooglecast_progress_bar = 2131231648;
        public static int rngooglecast_progress_thumb = 2131231649;
        public static int sponsor_logo = 2131231662;
        public static int src_assets_images_account = 2131231663;
        public static int src_assets_images_carddummy = 2131231664;
        public static int src_assets_images_chevronleft = 2131231665;
        public static int src_assets_images_chevronright = 2131231666;
        public static int src_assets_images_close = 2131231667;
        public static int src_assets_images_eflbackground = 2131231668;
        public static int src_assets_images_footballteamplaceholderlogo = 2131231669;
        public static int src_assets_images_headshotplaceholder = 2131231670;
        public static int src_assets_images_landingbg = 2131231671;
        public static int src_assets_images_largelogo = 2131231672;
        public static int src_assets_images_loader = 2131231673;
        public static int src_assets_images_logo = 2131231674;
        public static int src_assets_images_menu = 2131231675;
        public static int src_assets_images_menurtl = 2131231676;
        public static int src_assets_images_nointernet = 2131231677;
        public static int src_assets_images_playlistdummy = 2131231678;
        public static int src_assets_images_posterthumbnail = 2131231679;
        public static int src_assets_images_profileplaceholderblue = 2131231680;
        public static int src_assets_images_profileplaceholderred = 2131231681;
        public static int src_assets_images_sectionthumbnail = 2131231682;
        public static int src_assets_images_sponsorlogo = 2131231683;
        public static int src_assets_images_tabicons_browse = 2131231684;
        public static int src_assets_images_tabicons_browsefilled = 2131231685;
        public static int src_assets_images_tabicons_catalog = 2131231686;
        public static int src_assets_images_tabicons_epg = 2131231687;
        public static int src_assets_images_tabicons_epgfilled = 2131231688;
        public static int src_assets_images_tabicons_epgvideo = 2131231689;
        public static int src_assets_images_tabicons_glove = 2131231690;
        public static int src_assets_images_tabicons_glovefilled = 2131231691;
        public static int src_assets_images_tabicons_home = 2131231692;
        public static int src_assets_images_tabicons_homefilled = 2131231693;
        public static int src_assets_images_tabicons_livestat = 2131231694;
        public static int src_assets_images_tabicons_livestatfilled = 2131231695;
        public static int src_assets_images_tabicons_news = 2131231696;
        public static int src_assets_images_tabicons_newsfilled = 2131231697;
        public static int src_assets_images_tabicons_nzrallblacks = 2131231698;
        public static int src_assets_images_tabicons_nzrblackferns = 2131231699;
        public static int src_assets_images_tabicons_nzrnews = 2131231700;
        public static int src_assets_images_tabicons_ppv = 2131231701;
        public static int src_assets_images_tabicons_ppvfilled = 2131231702;
        public static int src_assets_images_tabicons_rmbrowse = 2131231703;
        public static int src_assets_images_tabicons_rmhome = 2131231704;
        public static int src_assets_images_tabicons_rmsearch = 2131231705;
        public static int src_assets_images_tabicons_schedule = 2131231706;
        public static int src_assets_images_tabicons_schedulefilled = 2131231707;
        public static int src_assets_images_tabicons_search = 2131231708;
        public static int src_assets_images_tabicons_searchfilled = 2131231709;
        public static int src_assets_images_tabicons_standings = 2131231710;
        public static int src_assets_images_tabicons_standingsfilled = 2131231711;
        public static int src_assets_images_tabicons_watch = 2131231712;
        public static int src_assets_images_tabicons_watchfilled = 2131231713;
        public static int src_assets_images_tabicons_wweevents = 2131231714;
        public static int src_assets_images_tabicons_wwehome = 2131231715;
        public static int src_assets_images_tabicons_wwenews = 2131231716;
        public static int src_assets_images_tabicons_wweshop = 2131231717;
        public static int src_assets_images_tabicons_wwesuperstars = 2131231718;
        public static int white_activity_loader = 2131231735;

        private drawable() {
        }
    }

    public static final class font {
        public static int font1 = 2131296256;
        public static int font2 = 2131296257;
        public static int font3 = 2131296258;
        public static int font4 = 2131296259;
        public static int font5 = 2131296260;
        public static int font6 = 2131296261;

        private font() {
        }
    }

    public static final class id {
        public static int container = 2131362075;
        public static int imageView = 2131362295;
        public static int rnGoogleCastCurrentTimeTextView = 2131362561;
        public static int rnGoogleCastDurationTextView = 2131362562;
        public static int rnGoogleCastProgressBar = 2131362563;
        public static int unitySurfaceView = 2131362774;

        private id() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427391;
        public static int react_native_inspector_proxy_port = 2131427392;

        private integer() {
        }
    }

    public static final class layout {
        public static int launch_screen = 2131558517;
        public static int rngooglecast_progress_view = 2131558638;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820576;
        public static int cast_id = 2131820600;
        public static int deep_link_prefix = 2131820711;
        public static int default_web_client_id = 2131820713;
        public static int dynamic_link_unity = 2131820727;
        public static int facebook_app_id = 2131820804;
        public static int facebook_client_token = 2131820805;
        public static int font_name = 2131820813;
        public static int game_view_content_description = 2131820814;
        public static int gcm_defaultSenderId = 2131820815;
        public static int google_api_key = 2131820816;
        public static int google_app_id = 2131820817;
        public static int google_crash_reporting_api_key = 2131820818;
        public static int google_storage_bucket = 2131820819;
        public static int project_id = 2131820964;
        public static int unity_root = 2131820995;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886090;
        public static int AppThemeDevSettings = 2131886091;
        public static int DicePlayerLoading = 2131886374;
        public static int Theme_App_Starting = 2131886824;
        public static int com_facebook_activity_theme = 2131887405;
        public static int google_sign_in_hub_activity_theme = 2131887413;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017156;

        private xml() {
        }
    }
}
