package com.lantalio.wisp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int attlogo=0x7f020000;
        public static final int blank=0x7f020001;
        public static final int blank_landscape=0x7f020002;
        public static final int blank_portrait=0x7f020003;
        public static final int droid_app_icon=0x7f020004;
        public static final int icon=0x7f020005;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f050001;
        public static final int TermsText=0x7f050000;
        public static final int agreeCheckBox=0x7f050002;
        public static final int cancelButton=0x7f050005;
        public static final int debugText=0x7f050009;
        public static final int deviceManufacturerBuild=0x7f05000a;
        public static final int exitButton=0x7f050007;
        public static final int forceStart=0x7f05000b;
        public static final int ineligibleTextView=0x7f050006;
        public static final int loadOnStartup=0x7f050008;
        public static final int okButton=0x7f050004;
        public static final int termsTextView=0x7f050003;
    }
    public static final class integer {
        public static final int default_retries=0x7f040000;
        public static final int default_retry_delay=0x7f040001;
    }
    public static final class layout {
        public static final int agree=0x7f030000;
        public static final int ineligible=0x7f030001;
        public static final int temp_settings=0x7f030002;
    }
    public static final class string {
        public static final int accept_terms=0x7f060002;
        public static final int access_body=0x7f06000a;
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060004;
        public static final int default_wifi_locator=0x7f06000b;
        public static final int exit=0x7f060005;
        public static final int ineligible=0x7f060009;
        public static final int notify_acceptTC=0x7f060006;
        public static final int notify_fail=0x7f060007;
        public static final int notify_success=0x7f060008;
        public static final int ok=0x7f060003;
        public static final int wifi_hotspot=0x7f060001;
    }
}
