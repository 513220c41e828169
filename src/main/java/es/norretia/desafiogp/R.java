package es.norretia.desafiogp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int back_preview=0x7f020000;
        public static final int back_preview_1280x720=0x7f020001;
        public static final int back_preview_800x480=0x7f020002;
        public static final int desafio_gp=0x7f020003;
        public static final int ic_launcher=0x7f020004;
    }
    public static final class id {
        public static final int MainLayout=0x7f080000;
        public static final int action_settings=0x7f080006;
        public static final int imageView1=0x7f080005;
        public static final int menuEditItemLayout=0x7f080004;
        public static final int my_own_text_view=0x7f080003;
        public static final int webview=0x7f080001;
        public static final int zbar_layout_area=0x7f080002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int camerapreview=0x7f030001;
        public static final int not_layout=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int HOST_NAME=0x7f05000a;
        public static final int SENDER_ID=0x7f05000b;
        public static final int action_settings=0x7f050001;
        public static final int alert_message=0x7f050007;
        public static final int app_name=0x7f050000;
        public static final int continue_message=0x7f050009;
        public static final int google_docs_url=0x7f050004;
        public static final int main_url=0x7f050002;
        public static final int no_camera=0x7f050005;
        public static final int no_connection_message=0x7f050008;
        public static final int validate_voucher=0x7f050006;
        public static final int voucher_url=0x7f050003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int CustomDialog=0x7f060002;
    }
}
