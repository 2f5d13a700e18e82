package solutions.tretter.esunandroid;

public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ESun = 0x7f0f022c;

    private style() {
    }
  }
}
