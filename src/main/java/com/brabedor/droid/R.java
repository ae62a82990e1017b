package com.brabedor.droid;

public final class R {
    private R() {}
    public static final class array {
        public static int accent_names=0x7f010000;
        public static int accent_values=0x7f010001;
        public static int language_names=0x7f010002;
        public static int language_values=0x7f010003;
        public static int quality_values=0x7f010004;
        public static int theme_names=0x7f010005;
        public static int theme_values=0x7f010006;
        private array() {}
    }
    public static final class attr {
        public static int agAccent=0x7f020000;
        public static int agPlaceholder=0x7f020001;
        public static int agSecondaryText=0x7f020002;
        public static int agTabIndicator=0x7f020003;
        private attr() {}
    }
    public static final class color {
        public static int brand_red=0x7f030000;
        public static int holo_blue=0x7f030001;
        public static int holo_blue_dark=0x7f030002;
        public static int overlay=0x7f030003;
        public static int placeholder_dark=0x7f030004;
        public static int placeholder_light=0x7f030005;
        public static int secondary_dark=0x7f030006;
        public static int secondary_light=0x7f030007;
        private color() {}
    }
    public static final class drawable {
        public static int filter_tab_blue=0x7f040000;
        public static int filter_tab_red=0x7f040001;
        public static int genre_shade=0x7f040002;
        public static int ic_action_back=0x7f040003;
        public static int ic_action_list=0x7f040004;
        public static int ic_action_list_add=0x7f040005;
        public static int ic_action_next=0x7f040006;
        public static int ic_action_pause=0x7f040007;
        public static int ic_action_play=0x7f040008;
        public static int ic_action_prev=0x7f040009;
        public static int ic_action_refresh=0x7f04000a;
        public static int ic_action_search=0x7f04000b;
        public static int ic_action_settings=0x7f04000c;
        public static int ic_action_star=0x7f04000d;
        public static int overlay_bar=0x7f04000e;
        public static int tab_indicator_red=0x7f04000f;
        private drawable() {}
    }
    public static final class id {
        public static int action_list=0x7f050000;
        public static int action_play=0x7f050001;
        public static int action_rate=0x7f050002;
        public static int action_refresh=0x7f050003;
        public static int action_refresh_genre=0x7f050004;
        public static int action_search=0x7f050005;
        public static int action_settings=0x7f050006;
        public static int action_shortcut=0x7f050007;
        public static int back=0x7f050008;
        public static int bottom_bar=0x7f050009;
        public static int controls=0x7f05000a;
        public static int description=0x7f05000b;
        public static int details=0x7f05000c;
        public static int duration=0x7f05000d;
        public static int duration_text=0x7f05000e;
        public static int empty=0x7f05000f;
        public static int english=0x7f050010;
        public static int episode_text=0x7f050011;
        public static int episodes=0x7f050012;
        public static int filter_later=0x7f050013;
        public static int filter_watched=0x7f050014;
        public static int filter_watching=0x7f050015;
        public static int genres=0x7f050016;
        public static int genres_header=0x7f050017;
        public static int genres_panel=0x7f050018;
        public static int genres_rule=0x7f050019;
        public static int holder=0x7f05001a;
        public static int image=0x7f05001b;
        public static int library=0x7f05001c;
        public static int list=0x7f05001d;
        public static int list_button=0x7f05001e;
        public static int loading=0x7f05001f;
        public static int meta=0x7f050020;
        public static int name=0x7f050021;
        public static int next=0x7f050022;
        public static int pager=0x7f050023;
        public static int play_pause=0x7f050024;
        public static int position=0x7f050025;
        public static int poster=0x7f050026;
        public static int prev=0x7f050027;
        public static int preview=0x7f050028;
        public static int progress=0x7f050029;
        public static int quality=0x7f05002a;
        public static int rating=0x7f05002b;
        public static int root=0x7f05002c;
        public static int search_results=0x7f05002d;
        public static int seek=0x7f05002e;
        public static int seek_feedback=0x7f05002f;
        public static int skip=0x7f050030;
        public static int status_panel=0x7f050031;
        public static int status_spinner=0x7f050032;
        public static int status_text=0x7f050033;
        public static int subtitle=0x7f050034;
        public static int title=0x7f050035;
        public static int title_text=0x7f050036;
        public static int top_bar=0x7f050037;
        public static int total=0x7f050038;
        public static int video=0x7f050039;
        public static int watch=0x7f05003a;
        private id() {}
    }
    public static final class layout {
        public static int activity_pager=0x7f060000;
        public static int activity_player=0x7f060001;
        public static int dialog_rating=0x7f060002;
        public static int item_episode=0x7f060003;
        public static int item_genre=0x7f060004;
        public static int item_release=0x7f060005;
        public static int item_text=0x7f060006;
        public static int loading_bar=0x7f060007;
        public static int page_catalog=0x7f060008;
        public static int page_library=0x7f060009;
        public static int page_list=0x7f06000a;
        public static int page_overview=0x7f06000b;
        private layout() {}
    }
    public static final class menu {
        public static int main=0x7f070000;
        public static int title=0x7f070001;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        private mipmap() {}
    }
    public static final class raw {
        public static int cacert=0x7f090000;
        public static int isrg_root_x1=0x7f090001;
        public static int isrg_root_x2=0x7f090002;
        private raw() {}
    }
    public static final class string {
        public static int about_channel=0x7f0a0000;
        public static int about_claude=0x7f0a0001;
        public static int about_description=0x7f0a0002;
        public static int about_fork_developer=0x7f0a0003;
        public static int about_fork_of=0x7f0a0004;
        public static int about_license=0x7f0a0005;
        public static int about_version=0x7f0a0006;
        public static int api_error=0x7f0a0007;
        public static int api_http=0x7f0a0008;
        public static int api_invalid=0x7f0a0009;
        public static int api_not_found=0x7f0a000a;
        public static int api_offline=0x7f0a000b;
        public static int app_name=0x7f0a000c;
        public static int cancel=0x7f0a000d;
        public static int continue_empty=0x7f0a000e;
        public static int delete=0x7f0a000f;
        public static int downloads_delete_confirm=0x7f0a0010;
        public static int downloads_delete_failed=0x7f0a0011;
        public static int downloads_empty=0x7f0a0012;
        public static int downloads_failed=0x7f0a0013;
        public static int downloads_no_app=0x7f0a0014;
        public static int downloads_open_failed=0x7f0a0015;
        public static int downloads_save_failed=0x7f0a0016;
        public static int downloads_save_to=0x7f0a0017;
        public static int downloads_saved=0x7f0a0018;
        public static int episode_title=0x7f0a0019;
        public static int episode_title_no_number=0x7f0a001a;
        public static int genre_default=0x7f0a001b;
        public static int genre_empty=0x7f0a001c;
        public static int genre_failed=0x7f0a001d;
        public static int genre_more_failed=0x7f0a001e;
        public static int genres=0x7f0a001f;
        public static int genres_failed=0x7f0a0020;
        public static int hls_invalid=0x7f0a0021;
        public static int latest_empty=0x7f0a0022;
        public static int latest_failed=0x7f0a0023;
        public static int library_empty_later=0x7f0a0024;
        public static int library_empty_watched=0x7f0a0025;
        public static int library_empty_watching=0x7f0a0026;
        public static int ok=0x7f0a0027;
        public static int open=0x7f0a0028;
        public static int player_back10=0x7f0a0029;
        public static int player_decoder_hint=0x7f0a002a;
        public static int player_episodes=0x7f0a002b;
        public static int player_failed=0x7f0a002c;
        public static int player_forward10=0x7f0a002d;
        public static int player_load_episodes_failed=0x7f0a002e;
        public static int player_loading=0x7f0a002f;
        public static int player_loading_stage=0x7f0a0030;
        public static int player_no_episodes=0x7f0a0031;
        public static int player_no_response=0x7f0a0032;
        public static int player_no_stream=0x7f0a0033;
        public static int player_nothing=0x7f0a0034;
        public static int player_opened_not_playing=0x7f0a0035;
        public static int player_quality=0x7f0a0036;
        public static int player_resume_from=0x7f0a0037;
        public static int player_retry=0x7f0a0038;
        public static int player_skip_ending=0x7f0a0039;
        public static int player_skip_opening=0x7f0a003a;
        public static int player_stage_direct=0x7f0a003b;
        public static int player_stage_proxy=0x7f0a003c;
        public static int player_timeout=0x7f0a003d;
        public static int pref_about=0x7f0a003e;
        public static int pref_accent=0x7f0a003f;
        public static int pref_accent_blue=0x7f0a0040;
        public static int pref_accent_red=0x7f0a0041;
        public static int pref_appearance=0x7f0a0042;
        public static int pref_auto_next=0x7f0a0043;
        public static int pref_auto_next_summary=0x7f0a0044;
        public static int pref_landscape=0x7f0a0045;
        public static int pref_landscape_summary=0x7f0a0046;
        public static int pref_language=0x7f0a0047;
        public static int pref_player=0x7f0a0048;
        public static int pref_quality=0x7f0a0049;
        public static int pref_quality_hint=0x7f0a004a;
        public static int pref_server=0x7f0a004b;
        public static int pref_server_hint=0x7f0a004c;
        public static int pref_skip_ending=0x7f0a004d;
        public static int pref_skip_ending_summary=0x7f0a004e;
        public static int pref_skip_opening=0x7f0a004f;
        public static int pref_skip_opening_summary=0x7f0a0050;
        public static int pref_theme=0x7f0a0051;
        public static int pref_theme_dark=0x7f0a0052;
        public static int pref_theme_light=0x7f0a0053;
        public static int progress_of=0x7f0a0054;
        public static int refresh=0x7f0a0055;
        public static int release_episodes=0x7f0a0056;
        public static int release_ongoing=0x7f0a0057;
        public static int search=0x7f0a0058;
        public static int search_empty=0x7f0a0059;
        public static int search_failed=0x7f0a005a;
        public static int search_hint=0x7f0a005b;
        public static int settings=0x7f0a005c;
        public static int size_b=0x7f0a005d;
        public static int size_gb=0x7f0a005e;
        public static int size_kb=0x7f0a005f;
        public static int size_mb=0x7f0a0060;
        public static int size_tb=0x7f0a0061;
        public static int status_none=0x7f0a0062;
        public static int status_watch_later=0x7f0a0063;
        public static int status_watched=0x7f0a0064;
        public static int status_watching=0x7f0a0065;
        public static int switch_off=0x7f0a0066;
        public static int switch_on=0x7f0a0067;
        public static int tab_catalog=0x7f0a0068;
        public static int tab_continue=0x7f0a0069;
        public static int tab_downloads=0x7f0a006a;
        public static int tab_episodes=0x7f0a006b;
        public static int tab_latest=0x7f0a006c;
        public static int tab_library=0x7f0a006d;
        public static int tab_overview=0x7f0a006e;
        public static int tab_torrents=0x7f0a006f;
        public static int title_add_to_list=0x7f0a0070;
        public static int title_continue=0x7f0a0071;
        public static int title_description=0x7f0a0072;
        public static int title_load_failed=0x7f0a0073;
        public static int title_loading_episodes=0x7f0a0074;
        public static int title_loading_torrents=0x7f0a0075;
        public static int title_no_description=0x7f0a0076;
        public static int title_no_episodes=0x7f0a0077;
        public static int title_no_torrents=0x7f0a0078;
        public static int title_rate=0x7f0a0079;
        public static int title_remove_from_lists=0x7f0a007a;
        public static int title_reset_rating=0x7f0a007b;
        public static int title_shortcut=0x7f0a007c;
        public static int title_shortcut_done=0x7f0a007d;
        public static int title_stopped_at=0x7f0a007e;
        public static int title_watch=0x7f0a007f;
        public static int torrent_copied=0x7f0a0080;
        public static int torrent_copy_magnet=0x7f0a0081;
        public static int torrent_download=0x7f0a0082;
        public static int torrent_episodes=0x7f0a0083;
        public static int torrent_failed=0x7f0a0084;
        public static int torrent_no_app=0x7f0a0085;
        public static int torrent_no_link=0x7f0a0086;
        public static int torrent_no_magnet_app=0x7f0a0087;
        public static int torrent_open_magnet=0x7f0a0088;
        public static int torrent_saved=0x7f0a0089;
        public static int untitled=0x7f0a008a;
        public static int video_http=0x7f0a008b;
        private string() {}
    }
    public static final class style {
        public static int ActionBarTab_Red=0x7f0b0001;
        public static int ActionBar_Dark=0x7f0b0000;
        public static int AppTheme_Dark=0x7f0b0002;
        public static int AppTheme_Dark_Blue=0x7f0b0003;
        public static int AppTheme_Dark_Red=0x7f0b0004;
        public static int AppTheme_Light=0x7f0b0005;
        public static int AppTheme_Light_Blue=0x7f0b0006;
        public static int AppTheme_Light_Red=0x7f0b0007;
        public static int EmptyText=0x7f0b0008;
        public static int FilterTab=0x7f0b0009;
        public static int ItemMeta=0x7f0b000a;
        public static int ItemSubtle=0x7f0b000b;
        public static int ItemTitle=0x7f0b000c;
        public static int OverlayButton=0x7f0b000d;
        public static int PlayerTheme=0x7f0b000e;
        public static int SectionHeader=0x7f0b000f;
        private style() {}
    }
    public static final class xml {
        public static int preferences=0x7f0c0000;
        private xml() {}
    }
}
