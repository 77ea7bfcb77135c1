package com.velrirex;

/** Application resource IDs. */
public final class R {

  private R() {}

  public static final class color {
    public static int momo_blue = 2130837508;
    public static int momo_blue_light = 2130837509;
    public static int momo_chrome = 2130837510;
    public static int momo_green = 2130837511;
    public static int momo_ink = 2130837512;
    public static int momo_navy = 2130837513;

    private color() {}
  }

  public static final class drawable {
    public static int momo_logo = 2130968582;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;
    public static int back = 2131296258;
    public static int close = 2131296266;
    public static int forward = 2131296272;
    public static int home = 2131296273;
    public static int new_tab = 2131296334;
    public static int reload = 2131296338;
    public static int search_or_address = 2131296339;
    public static int tabs = 2131296347;

    private string() {}
  }

  public static final class style {
    public static int Theme_VelriRex = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131492864;

    private xml() {}
  }
}
