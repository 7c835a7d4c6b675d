package nexj.phonegap;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int notification=0x7f020001;
        public static final int splash=0x7f020002;
        public static final int splash_land=0x7f020003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int branded_name=0x7f050000;
        public static final int no_connectivity_alert=0x7f050001;
        public static final int ok=0x7f050002;
        public static final int open_failed=0x7f050003;
        public static final int open_failed_msg=0x7f050004;
        public static final int open_url_failed_msg=0x7f050005;
        public static final int downloading_msg = 0x7f050006;
        public static final int download_failed = 0x7f050007;
        public static final int download_failed_msg = 0x7f050008;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
