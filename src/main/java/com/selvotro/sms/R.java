package com.selvotro.sms;

public final class R {
  private R() {}

  public static final class color {
    public static final int background_primary = 0x7f050021;
    public static final int black = 0x7f050022;
    public static final int ic_launcher_background = 0x7f05006d;
    public static final int purple_200 = 0x7f050280;
    public static final int purple_500 = 0x7f050281;
    public static final int purple_700 = 0x7f050282;
    public static final int teal_200 = 0x7f05028f;
    public static final int teal_700 = 0x7f050290;
    public static final int text_primary = 0x7f050291;
    public static final int text_secondary = 0x7f050292;
    public static final int white = 0x7f050297;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_app_logo = 0x7f0700a3;
    public static final int ic_launcher_background = 0x7f0700ae;
    public static final int ic_launcher_foreground = 0x7f0700af;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;
    public static final int ic_launcher_foreground = 0x7f0d0001;
    public static final int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f10001c;
    public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f100037;
    public static final int gcm_defaultSenderId = 0x7f100077;
    public static final int google_api_key = 0x7f100078;
    public static final int google_app_id = 0x7f100079;
    public static final int google_crash_reporting_api_key = 0x7f10007a;
    public static final int google_storage_bucket = 0x7f10007b;
    public static final int project_id = 0x7f1000f3;

    private string() {}
  }

  public static final class style {
    public static final int Theme_SMSGateway = 0x7f110265;
    public static final int Theme_SMSGateway_NoActionBar = 0x7f110266;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f130000;
    public static final int data_extraction_rules = 0x7f130001;
    public static final int file_paths = 0x7f130002;

    private xml() {}
  }
}
