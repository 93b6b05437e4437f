package com.dalsania.gumballjava;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int backdrop=0x7f020000;
        public static int bar_top=0x7f020001;
        public static int bar_top_repeat=0x7f020002;
        public static int close=0x7f020003;
        public static int facebook_icon=0x7f020004;
        public static int icon=0x7f020005;
        public static int mmbackground=0x7f020006;
        public static int mmtitle=0x7f020007;
        public static int theme_transparent=0x7f020008;
        public static int twitter_close=0x7f020009;
        public static int twitter_icon=0x7f02000a;
    }
    public static final class id {
        public static int BackButton=0x7f050006;
        public static int ContinueButton=0x7f050005;
        public static int PhotoImage=0x7f050001;
        public static int backgroundImage=0x7f050000;
        public static int button_twitter_pass=0x7f05000d;
        public static int button_twitter_send=0x7f05000e;
        public static int button_twitter_tweet=0x7f050009;
        public static int button_twitter_user=0x7f05000b;
        public static int label_twitter_pass=0x7f05000c;
        public static int label_twitter_user=0x7f05000a;
        public static int popup_close=0x7f050008;
        public static int selectPhotoButton=0x7f050004;
        public static int takePhotoButton=0x7f050003;
        public static int titleImage=0x7f050002;
        public static int twitter_icon=0x7f050007;
    }
    public static final class layout {
        public static int camerainterfacelayout=0x7f030000;
        public static int main=0x7f030001;
        public static int rounded=0x7f030002;
        public static int rounded_dark=0x7f030003;
        public static int rounded_text=0x7f030004;
        public static int twitter_dialog=0x7f030005;
    }
    public static final class string {
        public static int app_name=0x7f040001;
        public static int hello=0x7f040000;
    }
    public static final class style {
        public static int BarTop=0x7f060000;
        public static int FillWidth=0x7f060001;
        public static int FillWidth_Image=0x7f060002;
        public static int Fill=0x7f060003;
        public static int Fill_Popup=0x7f060004;
        public static int Fill_PopupLighter=0x7f060005;
        public static int Wrap=0x7f060006;
        public static int Wrap_Text=0x7f060007;
        public static int Wrap_Text_Heading=0x7f060008;
        public static int Wrap_Text_SubHeading=0x7f060009;
        public static int Theme_Transparent=0x7f06000a;
    }
}
