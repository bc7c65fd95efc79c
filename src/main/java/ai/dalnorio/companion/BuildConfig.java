package ai.dalnorio.companion;

/** Build-time configuration. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "ai.dalnorio.companion";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String API_BASE = "https://api.example";
  public static final String CONTACT_EMAIL = "contact@app.example";
  public static final String UPI_ID = "demo.payee@ybl";
  public static final String UPI_NAME = "";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.5.4";
}
