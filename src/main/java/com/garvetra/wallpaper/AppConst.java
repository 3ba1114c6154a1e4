package com.garvetra.wallpaper;

public class AppConst {
    /**
     * IMAGE_URL and THUMBNAIL_URL are appended straight after this, so it must keep its trailing
     * slash.
     */
    public static final String BASE_URL = "http://theme-host.example/apis/theme/";

    public final static int MY_SOCKET_TIMEOUT_MS = 10000;
    public static final int MAX_RETRY = 2;
    public static final String SDCARD_DIR_NAME = "P30 Wallpapers";
    
    public static final int NUM_OF_COLUMNS = 2;
    public static final int GRID_PADDING = 4;

    /**
     * Relative to BASE_URL and ending in a slash so a file name can be appended directly.
     */
    public static final String THUMBNAIL_URL = "images/p30/thumbs/";
    public static final String IMAGE_URL = "images/p30/wallpapers/";
}
