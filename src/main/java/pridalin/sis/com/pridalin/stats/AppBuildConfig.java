/*
 * Compile-time build constants. The three identity strings feed the series number, the
 * identification code and every profile upload.
 */
package pridalin.sis.com.pridalin.stats;

public class AppBuildConfig {
    public static final String APPLICATION_ID = "com.timabvt.shotkampro";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "3.0.7";
    public static final boolean DEBUG = false;
    /**
     * The upload host comes from the profile.addr system property, with a fixed default when it is
     * unset.
     */
    public static final String HTTP_ADDR = System.getProperty("profile.addr", "http://profile.example");
    public static final String MANUFACTURER = "M046";
    public static final String IC_CHIP = "ABAX";
    public static final String SOLUTION_PROVIDER = "D000";
}
