package ru.ixdetia.bluetoothwalkietalkie;

/**
 * Wrapper class for various resource identifiers used within the application
 *
 */
public final class R {

    /**
     * Wrapper class for various anim identifiers used within the application
     *
     */
    public static final class anim {
        /**
         * Animation for alpha blending.
         */
        public static final int alpha = 0x7f040000;
        /**
         * Animation for rotating.
         */
        public static final int rotate = 0x7f040001;
    }

    /**
     * Wrapper class for various attr identifiers used within the application
     *
     */
    public static final class attr {
        /**
         * Typeface needed for TypefaceTextView class
         */
        public static final int typeface = 0x7f010000;
    }

    /**
     * Wrapper class for various color identifiers used within the application
     *
     */
    public static final class color {
        /**
         * Translucent black.
         */
        public static final int black_translucent = 0x7f070000;
        /**
         * Black.
         */
        public static final int black = 0x7f070001;
        /**
         * White.
         */
        public static final int white = 0x7f070002;
        /**
         * Holo blue light.
         */
        public static final int holo_blue_light = 0x7f070003;
        /**
         * Holo gray light.
         */
        public static final int holo_gray_light = 0x7f070004;
        /**
         * Holo green light.
         */
        public static final int holo_green_light = 0x7f070005;
        /**
         * Holo red light.
         */
        public static final int holo_red_light = 0x7f070006;
        /**
         * Holo blue dark.
         */
        public static final int holo_blue_dark = 0x7f070007;
        /**
         * Holo green dark.
         */
        public static final int holo_green_dark = 0x7f070008;
        /**
         * Holo red dark.
         */
        public static final int holo_red_dark = 0x7f070009;
        /**
         * Holo purple.
         */
        public static final int holo_purple = 0x7f07000a;
        /**
         * Holo orange light.
         */
        public static final int holo_orange_light = 0x7f07000b;
        /**
         * Holo orange dark.
         */
        public static final int holo_orange_dark = 0x7f07000c;
        /**
         * Holo blue bright.
         */
        public static final int holo_blue_bright = 0x7f07000d;
        /**
         * Holo gray bright.
         */
        public static final int holo_gray_bright = 0x7f07000e;
        /**
         * Holo gray bright II.
         */
        public static final int holo_gray_bright2 = 0x7f07000f;
        /**
         * Holo gray bright III.
         */
        public static final int holo_gray_bright3 = 0x7f070010;
    }

    /**
     * Wrapper class for various drawable identifiers used within the application
     *
     */
    public static final class drawable {
        /**
         * Button background
         */
        public static final int button = 0x7f020001;
        /**
         * Accept base image
         */
        public static final int accept = 0x7f020000;
        /**
         * Call base image
         */
        public static final int call = 0x7f020002;
        /**
         * Clamp base image
         */
        public static final int clamp = 0x7f020003;
        /**
         * Decline base image
         */
        public static final int decline = 0x7f020004;
        /**
         * Dial base image
         */
        public static final int dial = 0x7f020005;
        /**
         * Alert icon
         */
        public static final int ic_alert = 0x7f020006;
        /**
         * Bluetooth icon image
         */
        public static final int ic_bluetooth = 0x7f020007;
        /**
         * Camera icon image
         */
        public static final int ic_camera = 0x7f020008;
        /**
         * Internet icon image
         */
        public static final int ic_internet = 0x7f020009;
        /**
         * App icon image
         */
        public static final int ic_launcher = 0x7f02000a;
        /**
         * Loud icon image
         */
        public static final int ic_loud = 0x7f02000b;
        /**
         * Mute icon image
         */
        public static final int ic_mute = 0x7f02000c;
        /**
         * Open icon image
         */
        public static final int ic_open = 0x7f02000d;
        /**
         * Rescan icon image
         */
        public static final int ic_rescan = 0x7f02000e;
        /**
         * Wireless icon image
         */
        public static final int ic_wireless = 0x7f02000f;
        /**
         * Pull base image
         */
        public static final int pull = 0x7f020010;
    }

    /**
     * Wrapper class for various id identifiers used within the application
     *
     */
    public static final class id {
        /**
         * View for getting device name
         */
        public static final int deviceName = 0x7f080001;
        /**
         * View for getting device type
         */
        public static final int deviceType = 0x7f080000;
        /**
         * View for getting device address
         */
        public static final int deviceAddress = 0x7f080002;
        /**
         * View for main video
         */
        public static final int mainVideoSurfaceView = 0x7f080003;
        /**
         * View for capturing camera video
         */
        public static final int captureSurfaceView = 0x7f080004;
        /**
         * View for headline label
         */
        public static final int headTextView = 0x7f080005;
        /**
         * View for device list
         */
        public static final int mainListView = 0x7f080008;
        /**
         * Button for open a socket for incoming connections
         */
        public static final int buttonOpen = 0x7f080006;
        /**
         * Button for starting rescanning bluetooth devices
         */
        public static final int buttonScan = 0x7f080007;
        /**
         * Camera button
         */
        public static final int buttonCamera = 0x7f080009;
        /**
         * Loud button
         */
        public static final int buttonLoud = 0x7f08000a;
        /**
         * Mute button
         */
        public static final int buttonMute = 0x7f08000b;
        /**
         * Button for accept incoming call
         */
        public static final int buttonAccept = 0x7f08000c;
        /**
         * Button for decline incoming call
         */
        public static final int buttonDecline = 0x7f08000d;
        /**
         * View for holding call after screen off
         */
        public static final int screenLock = 0x7f08000e;
    }

    /**
     * Wrapper class for various layout identifiers used within the application
     *
     */
    public static final class layout {
        /**
         * Layout for list item
         */
        public static final int item = 0x7f030000;
        /**
         * Layout for main content view
         */
        public static final int main = 0x7f030001;
    }

    /**
     * Wrapper class for various string identifiers used within the application
     *
     */
    public static final class string {
        /**
         * Application name 
         * Defines the human-readable name of the application.
         */
        public static final int app_name = 0x7f050000;
        /**
         * Accept button text
         * Defines the accept call button text.
         */
        public static final int app_buttonAccept = 0x7f050001;
        /**
         * Decline button text
         * Defines the decline call button text.
         */
        public static final int app_buttonDecline = 0x7f050002;
        /**
         * Open app button text
         * Defines the open app button text.
         */
        public static final int app_buttonOpen = 0x7f050003;
        /**
         * Scan button text
         * Defines the scan bluetooth devices button text.
         */
        public static final int app_buttonScan = 0x7f050004;
        /**
         * Exit app message
         * Defines the exit app warning text.
         */
        public static final int app_reallyExit = 0x7f050005;
        /**
         * Alert message
         * Defines the alert warning text.
         */
        public static final int app_buttonAlert = 0x7f050006;
        /**
         * Loud message
         * Defines the loud warning text.
         */
        public static final int app_buttonLoud = 0x7f050007;
        /**
         * Mute message
         * Defines the mute warning text.
         */
        public static final int app_buttonMute = 0x7f050008;
        /**
         * Press to start message
         * Defines the press to start warning text.
         */
        public static final int app_start = 0x7f050009;
        /**
         * Camera message
         * Defines the camera warning text.
         */
        public static final int app_buttonCamera = 0x7f05000a;
        /**
         * Wireless message
         * Defines the wireless warning text.
         */
        public static final int app_wireless = 0x7f05000b;
    }

    /**
     * Wrapper class for various style identifiers used within the application
     *
     */
    public static final class style {
        /**
         * Application base theme.
         */
        public static final int AppBaseTheme = 0x7f060000;
        /**
         * Application main theme for activity.
         */
        public static final int AppTheme = 0x7f060001;
    }

    /**
     * Wrapper class for various styleable identifiers used within the application
     *
     */
    public static final class styleable {
        /**
         * Attributes that are used specially for TypefaceTextView
         * @see #TypefaceTextView_typeface
         */
        public static final int[] TypefaceTextView = {
            0x7f010000
        };
        /**
         * Index of the typeface attribute in TypefaceTextView
         */
        public static final int TypefaceTextView_typeface = 0;
    }
}
