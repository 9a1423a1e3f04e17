package com.apps.allgate;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accentColor = 2131034137;

    public static int bg = 2131034146;

    public static int black = 2131034147;

    public static int blue = 2131034148;

    public static int gray = 2131034209;

    public static int light_gray = 2131034212;

    public static int primaryColor = 2131034838;

    public static int primaryDarkColor = 2131034839;

    public static int purple_200 = 2131034848;

    public static int purple_500 = 2131034849;

    public static int purple_700 = 2131034850;

    public static int red = 2131034851;

    public static int teal_200 = 2131034864;

    public static int teal_700 = 2131034865;

    public static int white = 2131034868;
  }

  public static final class drawable {
    private drawable() {}

    public static int button_background = 2131165314;

    public static int dialog_background = 2131165320;

    public static int edittext_background = 2131165321;

    public static int ic_launcher_background = 2131165332;

    public static int ic_launcher_foreground = 2131165333;

    public static int logo = 2131165342;
  }

  public static final class id {
    private id() {}

    public static int bottomTextView = 2131230807;

    public static int confirmIdEditText = 2131230828;

    public static int container = 2131230830;

    public static int dialogMessage = 2131230852;

    public static int dialogTitle = 2131230853;

    public static int errorTextView = 2131230879;

    public static int idEditText = 2131230913;

    public static int loginButton = 2131230936;

    public static int negativeButton = 2131231003;

    public static int popup_container = 2131231027;

    public static int positiveButton = 2131231029;

    public static int subtitleTextView = 2131231113;

    public static int titleTextView = 2131231147;

    public static int webInfo = 2131231173;

    public static int webView = 2131231174;
  }

  public static final class layout {
    private layout() {}

    public static int activity_browser = 2131427356;

    public static int activity_login = 2131427357;

    public static int activity_main_page = 2131427358;

    public static int custom_dialog = 2131427359;

    public static int custom_phone_update_dialog = 2131427360;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_round = 2131558403;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int guide_back_end = 2131689524;

    public static int login_button_text = 2131689528;

    public static int phone_hint = 2131689633;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755017;

    public static int CustomDialogTheme = 2131755293;

    public static int Theme_Allgate = 2131755524;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;
  }
}
