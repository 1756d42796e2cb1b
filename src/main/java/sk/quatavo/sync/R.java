package sk.quatavo.sync;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_quatavo_background = 0x7f010000;
    public static int ic_quatavo_foreground = 0x7f010001;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_quatavo = 0x7f020000;

    private mipmap() {}
  }
}
