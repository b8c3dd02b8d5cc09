package com.drarivel.social;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130903040;
    public static int lStar = 2130903041;

    private attr() {}
  }

  public static final class color {
    public static int colorAccent = 2131034160;
    public static int colorPrimary = 2131034161;
    public static int colorPrimaryDark = 2131034162;
    public static int ic_launcher_background = 2131034192;
    public static int notification_accent = 2131034206;
    public static int wocial_primary = 2131034231;

    private color() {}
  }

  public static final class drawable {
    public static int splash = 2131165323;
    public static int ic_stat_wocial = 2131165308;
    public static int ic_launcher_background = 2131165302;
    public static int ic_launcher_foreground = 2131165303;
    public static int ic_stat_notification = 2131165307;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492867;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;

    private mipmap() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2131623967;
    public static int title_activity_main = 2131624061;
    public static int package_name = 2131624019;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131623981;
    public static int com_google_firebase_crashlytics_version_control_info = 2131623982;
    public static int custom_url_scheme = 2131624002;
    public static int gcm_defaultSenderId = 2131624007;
    public static int google_api_key = 2131624008;
    public static int google_app_id = 2131624009;
    public static int google_crash_reporting_api_key = 2131624010;
    public static int google_storage_bucket = 2131624011;
    public static int project_id = 2131624020;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2131820545;
    public static int config = 2131820544;

    private xml() {}
  }
}
