package gmobile.ekgis.hadawa.chiso;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "gmobile.ekgis.hadawa.chiso";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.0.16";
}
