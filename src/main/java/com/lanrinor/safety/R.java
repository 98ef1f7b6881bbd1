package com.lanrinor.safety;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int primary = 2130903055;
    public static int primary_dark = 2130903056;
    public static int surface_bg = 2130903059;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131034199;
    public static int ic_launcher_foreground = 2131034200;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131361792;
    public static int ic_launcher_round = 2131361793;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131492865;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_LanriNorSafety = 2131558445;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2131689472;
  }
}
