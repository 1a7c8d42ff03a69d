package com.jalvovia.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_note = 0x7f060065;
    public static int ic_confirm_note = 0x7f060064;
    public static int ic_note_sync = 0x7f060067;
    public static int ic_note_offline = 0x7f060066;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_JalvoVia = 0x7f0c010e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0e0001;
    public static int backup_rules = 0x7f0e0000;

    private xml() {}
  }
}
