package com.pritarel.store;

public final class R {
  private R() {}

  public static final class color {
    public static int paper_warm = 0x7f020008;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_bg = 0x7f080001;
    public static int ic_launcher_fg = 0x7f080002;
    public static int ic_launcher_legacy = 0x7f080003;
    public static int ic_launcher_legacy_round = 0x7f080004;
    public static int ic_launcher_round = 0x7f080005;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090003;

    private string() {}
  }

  public static final class style {
    public static int Theme_Pritarel_Warm = 0x7f0a000a;

    private style() {}
  }
}
