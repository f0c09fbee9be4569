package com.fenralio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_bg = 2131034207;
    public static int onPrimary = 2131034861;
    public static int onPrimaryContainer = 2131034862;
    public static int primary = 2131034863;
    public static int primaryContainer = 2131034864;
    public static int secondary = 2131034875;
    public static int statusBg = 2131034880;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_dot = 2131165305;
    public static int bg_mono = 2131165306;
    public static int ic_clean = 2131165327;
    public static int ic_info = 2131165330;
    public static int ic_launcher_fg = 2131165332;
    public static int ic_search = 2131165340;
  }

  public static final class id {
    private id() {}

    public static int bottomNav = 2131230814;
    public static int btnClean = 2131230819;
    public static int btnClear = 2131230820;
    public static int btnCopy = 2131230821;
    public static int btnDel = 2131230822;
    public static int btnExport = 2131230823;
    public static int btnGoClean = 2131230824;
    public static int btnImport = 2131230825;
    public static int btnKeep = 2131230826;
    public static int btnPaste = 2131230827;
    public static int btnRecheck = 2131230828;
    public static int btnRep = 2131230829;
    public static int btnScan = 2131230830;
    public static int btnShare = 2131230831;
    public static int catLabel = 2131230837;
    public static int catList = 2131230838;
    public static int chapterLabel = 2131230847;
    public static int cleanEmpty = 2131230852;
    public static int cleanResultRoot = 2131230853;
    public static int cleanRoot = 2131230854;
    public static int configList = 2131230862;
    public static int dot = 2131230898;
    public static int fileBanner = 2131230925;
    public static int histLabel = 2131230953;
    public static int histogram = 2131230954;
    public static int inputText = 2131230969;
    public static int nav_about = 2131231047;
    public static int nav_clean = 2131231048;
    public static int nav_scan = 2131231049;
    public static int pageAbout = 2131231089;
    public static int pageClean = 2131231090;
    public static int pageContainer = 2131231091;
    public static int pageScan = 2131231092;
    public static int payloadLabel = 2131231101;
    public static int payloadList = 2131231102;
    public static int riskCard = 2131231121;
    public static int scanResult = 2131231128;
    public static int switchCat = 2131231186;
    public static int switchEmoji = 2131231187;
    public static int toggleGroup = 2131231223;
    public static int tvCatCount = 2131231235;
    public static int tvCatName = 2131231236;
    public static int tvChapterSummary = 2131231237;
    public static int tvCleanStats = 2131231238;
    public static int tvCleanedOut = 2131231239;
    public static int tvCompare = 2131231240;
    public static int tvDecoded = 2131231241;
    public static int tvDesc = 2131231242;
    public static int tvHex = 2131231243;
    public static int tvMeta = 2131231244;
    public static int tvRiskDesc = 2131231245;
    public static int tvRiskStats = 2131231246;
    public static int tvRiskTitle = 2131231247;
    public static int tvScheme = 2131231248;
    public static int tvXray = 2131231249;
    public static int xrayLabel = 2131231273;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
    public static int item_category = 2131427375;
    public static int item_clean_cat = 2131427376;
    public static int item_payload = 2131427377;
    public static int page_about = 2131427435;
    public static int page_clean = 2131427436;
    public static int page_scan = 2131427437;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
  }

  public static final class style {
    private style() {}

    public static int Theme_FenraLio = 2131821169;
  }
}
