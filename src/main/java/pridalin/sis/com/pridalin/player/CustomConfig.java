/*
 * Holds player settings as string key-value maps grouped by category name, so a caller can pick a
 * preset, adjust entries and read each group back. The two static factories build fresh instances
 * with preset player, format and codec groups. The accessors return the inner maps themselves, so
 * edits made through them change this config.
 */
package pridalin.sis.com.pridalin.player;

import java.util.HashMap;

public class CustomConfig {
    public static final String OPT_CATEGORY_FORMAT = "OPT_CATEGORY_FORMAT";
    public static final String OPT_CATEGORY_CODEC = "OPT_CATEGORY_CODEC";
    public static final String OPT_CATEGORY_PLAYER = "OPT_CATEGORY_PLAYER";
    public static final String OPT_CATEGORY_SWS = "OPT_CATEGORY_SWS";

    /**
     * Outer keys are the OPT_CATEGORY_ constants. A category missing here makes its accessor
     * return null, as for a freshly constructed instance; neither preset fills the sws category.
     */
    public HashMap<String, HashMap<String, String>> config = new HashMap<String, HashMap<String, String>>();

    /**
     * Common preset: one player entry, four format entries and two codec entries, each value given
     * as a decimal string.
     */
    public static CustomConfig defaultCommonConfig(){
        CustomConfig customConfig = new CustomConfig();
        HashMap<String, String> playerOpt = new HashMap<String, String>();
        playerOpt.put("start-on-prepared", "0");
        customConfig.config.put(CustomConfig.OPT_CATEGORY_PLAYER, playerOpt);
        HashMap<String, String> formatOpt = new HashMap<>();
        formatOpt.put("http-detect-range-support", "0");
        formatOpt.put("reconnect_streamed", "1");
        formatOpt.put("reconnect_delay_max", "1");
        formatOpt.put("icy", "0");
        customConfig.config.put(CustomConfig.OPT_CATEGORY_FORMAT, formatOpt);
        HashMap<String, String> codecOpt = new HashMap<>();
        codecOpt.put("skip_loop_filter", "48");
        codecOpt.put("skip_frame", "8");
        customConfig.config.put(CustomConfig.OPT_CATEGORY_CODEC, codecOpt);

        return customConfig;
    }

    public static CustomConfig defaultLiveConfig(){
        CustomConfig customConfig =
                new CustomConfig();
        HashMap<String, String> playerOpt = new HashMap<>();
        HashMap<String, String> formatOpt = new HashMap<>();
        HashMap<String, String> codecOpt = new HashMap<>();
        // The empty maps are registered first and filled afterwards. This works because the config
        // keeps the same map references.
        customConfig.config.put(CustomConfig.OPT_CATEGORY_PLAYER, playerOpt);
        customConfig.config.put(CustomConfig.OPT_CATEGORY_FORMAT, formatOpt);
        customConfig.config.put(CustomConfig.OPT_CATEGORY_CODEC, codecOpt);
        playerOpt.put("packet-buffering", "0");
        playerOpt.put("infbuf", "1");
        playerOpt.put("an", "1");
        playerOpt.put("framedrop", "1");
        playerOpt.put("live-optimize", "1");
        playerOpt.put("max-read-error", "1");
        playerOpt.put("max-cached-duration", "1800");
        codecOpt.put("tune", "zerolatency");
        codecOpt.put("preset", "ultrafast");
        formatOpt.put("flush_packets", "1");
        formatOpt.put("reconnect_streamed", "1");
        formatOpt.put("reconnect", "1");
        formatOpt.put("reconnect_delay_max", "100");
        formatOpt.put("analyzeduration", "500000");
        return customConfig;
    }

    public HashMap<String, String> codec(){
        return config.get(OPT_CATEGORY_CODEC);
    }

    public HashMap<String, String> format(){
        return config.get(OPT_CATEGORY_FORMAT);
    }

    public HashMap<String, String> player(){
        return config.get(OPT_CATEGORY_PLAYER);
    }
}
