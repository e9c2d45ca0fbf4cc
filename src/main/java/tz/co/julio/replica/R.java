package tz.co.julio.replica;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ciao_launcher_foreground = 2131230807;

    public static int ciao_logo = 2131230808;

    public static int google_mark = 2131230911;

    public static int ic_notification = 2131230920;

    public static int ph_arrow_bend_up_left_regular = 2131230937;

    public static int ph_checks_regular = 2131230938;

    public static int replica_logo = 2131230939;

    private drawable() {}
  }

  public static final class font {
    public static int manrope = 2131296256;

    public static int outfit = 2131296257;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class raw {
    public static int call = 2131755008;

    public static int calling_tone = 2131755009;

    public static int notification = 2131755013;

    public static int replica_call_ended = 2131755014;

    public static int replica_send_soft = 2131755015;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820574;

    public static int auth_welcome = 2131820575;

    public static int cancel_scheduled_message = 2131820592;

    public static int gcm_defaultSenderId = 2131820671;

    public static int google_api_key = 2131820675;

    public static int google_app_id = 2131820676;

    public static int google_crash_reporting_api_key = 2131820677;

    public static int google_storage_bucket = 2131820678;

    public static int no_scheduled_messages = 2131820720;

    public static int project_id = 2131820750;

    public static int retry = 2131820760;

    public static int save = 2131820771;

    public static int scheduled_at = 2131820772;

    public static int scheduled_messages = 2131820773;

    private string() {}
  }

  public static final class style {
    public static int Theme_Replica = 2131886383;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2132017153;

    public static int locales_config = 2132017154;

    public static int private_files = 2132017155;

    private xml() {}
  }
}
