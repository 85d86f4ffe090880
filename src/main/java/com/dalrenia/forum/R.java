package com.dalrenia.forum;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020012;

    public static int purple_500 = 0x7f020013;

    public static int purple_700 = 0x7f020014;

    public static int qjw_purple = 0x7f020015;

    public static int qjw_splash_background = 0x7f020016;

    public static int teal_200 = 0x7f020017;

    public static int teal_700 = 0x7f020018;

    public static int white = 0x7f02001b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f04001c;

    public static int ic_launcher_foreground = 0x7f04001d;

    public static int ic_splash_logo = 0x7f04001e;

    public static int panda_launcher = 0x7f04002c;

    public static int panda_launcher_foreground = 0x7f04002d;

    public static int splash_screen = 0x7f04002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;

    public static int gcm_defaultSenderId = 0x7f0a0023;

    public static int google_api_key = 0x7f0a0024;

    public static int google_app_id = 0x7f0a0025;

    public static int google_crash_reporting_api_key = 0x7f0a0026;

    public static int google_storage_bucket = 0x7f0a0027;

    public static int project_id = 0x7f0a006e;
  }

  public static final class style {
    private style() {}

    public static int Theme_QJWForum = 0x7f0b0009;

    public static int Theme_QJWForum_Splash = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;
  }
}
