package com.bralevio.rc.lib;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button_stations=0x7f020001;
        public static final int button_stations_large=0x7f020002;
        public static final int empty_cover=0x7f020003;
        public static final int empty_large=0x7f020004;
        public static final int ic_menu_more=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int iconmore=0x7f020007;
        public static final int listrowfocus=0x7f020008;
        public static final int menu_addstation=0x7f020009;
        public static final int menu_addstation_large=0x7f02000a;
        public static final int menu_facebook=0x7f02000b;
        public static final int menu_facebook_large=0x7f02000c;
        public static final int menu_getsong=0x7f02000d;
        public static final int menu_getsong_large=0x7f02000e;
        public static final int menu_hear=0x7f02000f;
        public static final int menu_hear_large=0x7f020010;
        public static final int menu_info=0x7f020011;
        public static final int menu_info_large=0x7f020012;
        public static final int menu_mail=0x7f020013;
        public static final int menu_mail_large=0x7f020014;
        public static final int menu_play=0x7f020015;
        public static final int menu_stop=0x7f020016;
        public static final int menu_twitter=0x7f020017;
        public static final int menu_twitter_large=0x7f020018;
        public static final int menu_youtube=0x7f020019;
        public static final int menu_youtube_large=0x7f02001a;
        public static final int more=0x7f02001b;
        public static final int more_large=0x7f02001c;
        public static final int more_selected=0x7f02001d;
        public static final int more_selected_large=0x7f02001e;
        public static final int morestates=0x7f02001f;
        public static final int morestates_large=0x7f020020;
        public static final int playbutton=0x7f020021;
        public static final int playbutton_large=0x7f020022;
        public static final int playbutton_selected=0x7f020023;
        public static final int playbutton_selected_large=0x7f020024;
        public static final int playstates=0x7f020025;
        public static final int playstates_large=0x7f020026;
        public static final int selected_background=0x7f020027;
        public static final int station_selected=0x7f020028;
        public static final int station_selected_large=0x7f020029;
        public static final int stations=0x7f02002a;
        public static final int stationsstates=0x7f02002b;
        public static final int stationsstates_large=0x7f02002c;
        public static final int stop=0x7f02002d;
        public static final int stop_large=0x7f02002e;
        public static final int stop_selected=0x7f02002f;
        public static final int stop_selected_large=0x7f020030;
        public static final int stopstates=0x7f020031;
        public static final int stopstates_large=0x7f020032;
        public static final int viewbygenres=0x7f020033;
        public static final int viewbygenres_large=0x7f020034;
        public static final int viewbylocation=0x7f020035;
        public static final int viewbylocation_large=0x7f020036;
        public static final int widget=0x7f020037;
        public static final int wplay=0x7f020038;
        public static final int wplay_selected=0x7f020039;
        public static final int wplaystates=0x7f02003a;
        public static final int wstop=0x7f02003b;
        public static final int wstop_selected=0x7f02003c;
        public static final int wstopstates=0x7f02003d;
    }
    public static final class id {
        public static final int ImageView01=0x7f070000;
        public static final int aboutnote=0x7f070003;
        public static final int add=0x7f070019;
        public static final int button=0x7f070026;
        public static final int button1=0x7f07001b;
        public static final int button2=0x7f07001d;
        public static final int button3=0x7f07001c;
        public static final int cancel=0x7f070016;
        public static final int caption=0x7f070006;
        public static final int copyright=0x7f070004;
        public static final int dontShowAgain=0x7f070024;
        public static final int email=0x7f070014;
        public static final int framelayout=0x7f070025;
        public static final int gallery=0x7f07000d;
        public static final int go=0x7f070028;
        public static final int icon=0x7f07001a;
        public static final int line=0x7f070008;
        public static final int line1=0x7f070020;
        public static final int line2=0x7f070021;
        public static final int lyrics=0x7f07000a;
        public static final int lyricsll=0x7f070009;
        public static final int lyricsnote=0x7f07000b;
        public static final int more=0x7f070013;
        public static final int ok=0x7f070015;
        public static final int play=0x7f07000e;
        public static final int playautomatically=0x7f070018;
        public static final int playedAt=0x7f070011;
        public static final int right=0x7f070022;
        public static final int search=0x7f070007;
        public static final int slogan=0x7f070001;
        public static final int stations=0x7f070012;
        public static final int status=0x7f070017;
        public static final int streamingStatus=0x7f07000c;
        public static final int subtitle=0x7f070010;
        public static final int tcpWarningText=0x7f070023;
        public static final int text=0x7f070005;
        public static final int title=0x7f07000f;
        public static final int version=0x7f070002;
        public static final int viewby=0x7f07001f;
        public static final int webview=0x7f07001e;
        public static final int welcome=0x7f070027;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int checkforupgrade=0x7f030001;
        public static final int genericlist=0x7f030002;
        public static final int genericlist_large=0x7f030003;
        public static final int genericlistlistrow=0x7f030004;
        public static final int lyrics=0x7f030005;
        public static final int main=0x7f030006;
        public static final int main_large=0x7f030007;
        public static final int mydetails=0x7f030008;
        public static final int mystations=0x7f030009;
        public static final int mystations_large=0x7f03000a;
        public static final int notification=0x7f03000b;
        public static final int preroll=0x7f03000c;
        public static final int preroll_large=0x7f03000d;
        public static final int stationgrouplistrow=0x7f03000e;
        public static final int stationgrouplistrow_large=0x7f03000f;
        public static final int stationgroups=0x7f030010;
        public static final int stationgroups_large=0x7f030011;
        public static final int stationlistrow=0x7f030012;
        public static final int stationlistrow_large=0x7f030013;
        public static final int stations=0x7f030014;
        public static final int stations_large=0x7f030015;
        public static final int status=0x7f030016;
        public static final int tcpwarning=0x7f030017;
        public static final int widget=0x7f030018;
        public static final int wizard=0x7f030019;
        public static final int wizard_large=0x7f03001a;
    }
    public static final class raw {
        public static final int localizationdede=0x7f050000;
        public static final int localizationenus=0x7f050001;
        public static final int localizationeses=0x7f050002;
        public static final int localizationfrfr=0x7f050003;
        public static final int localizationidid=0x7f050004;
        public static final int localizationitit=0x7f050005;
        public static final int localizationjpjp=0x7f050006;
        public static final int localizationnlnl=0x7f050007;
        public static final int localizationptbr=0x7f050008;
        public static final int localizationthth=0x7f050009;
        public static final int localizationtrtr=0x7f05000a;
    }
    public static final class string {
        public static final int app_description=0x7f060002;
        public static final int app_name=0x7f060001;
        public static final int applet=0x7f060004;
        public static final int custom_id=0x7f060003;
        public static final int hello=0x7f060000;
    }
    public static final class xml {
        public static final int widget_info=0x7f040000;
    }
}
