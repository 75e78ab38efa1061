package com.valsatix.atlan_files;

public final class R {
    private R() {}

    public static final class drawable { private drawable() {} public static int launch_background = 0x7f080067; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f0d0000; public static int ic_launcher_background = 0x7f0d0001; public static int ic_launcher_foreground = 0x7f0d0002; }
    public static final class style { private style() {} public static int LaunchTheme = 0x7f0f00a3; public static int NormalTheme = 0x7f0f00a4; }
    public static final class xml { private xml() {} public static int file_paths = 0x7f110000; }
}
