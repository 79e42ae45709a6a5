/*
 * Supplies CustomConfig objects for the player: the unchanged default common config, and a live
 * config whose player and format option maps receive a few extra string entries. A private builder
 * instead clears the player, codec and format maps of a default live config and refills them with
 * its own fixed set. Every value is stored as a string, so numbers pass through String.valueOf
 * first.
 */
package pridalin.sis.com.pridalin;

import pridalin.sis.com.pridalin.player.CustomConfig;

public class PlayerConfig {

    /**
     * Returns CustomConfig's default common config with nothing added.
     */
    public static CustomConfig getCommonConfig() {
        return CustomConfig.defaultCommonConfig();
    }

    /**
     * Starts from the default live config and adds or overwrites only the entries put below,
     * leaving the other defaults as they are.
     */
    public static CustomConfig getLiveConfig() {
        CustomConfig config = CustomConfig.defaultLiveConfig();

        int probeSize = 16;
        int probeDu = 3000;

        config.player().put("live-optimize", "0");
        // String.valueOf(0.12) stores the text "0.12".
        config.player().put("max-frame-duration", String.valueOf(0.12));
        // 16 * 1024 gives the string "16384".
        config.player().put("high-water-mark-in-bytes", String.valueOf(probeSize * 1024));

        // 3000 * 100 gives the string "300000".
        config.format().put("analyzeduration", String.valueOf(probeDu * 100));
        config.format().put("rtsp_transport", "udp");

        return config;
    }
    /**
     * Builds a live configuration tuned for low latency.
     *
     * @return player config
     */
    private CustomConfig buildLowLatencyConfig() {
        // Clearing all three maps first means no default live entry survives, and the config holds
        // only the keys put below.
        CustomConfig config = CustomConfig.defaultLiveConfig();
        config.player().clear();
        config.codec().clear();
        config.format().clear();

        config.player().put("skip-calc-frame-rate", "1");
        config.player().put("sync-av-start", "0");
        config.player().put("find_stream_info", "0");
        config.player().put("fast", "1");
        // String.valueOf(100) stores "100", and the next line uses the same value.
        config.player().put("first-high-water-mark-ms", String.valueOf(100));
        config.player().put("next-high-water-mark-ms", String.valueOf(100));
        config.player().put("min-frames", "5");

        config.player().put("max-frame-duration", String.valueOf(0.15));
        // 32 * 1024 gives "32768", twice the value getLiveConfig puts under this key.
        config.player().put("high-water-mark-in-bytes", String.valueOf(32 * 1024));
        config.player().put("infbuf", "1");
        config.player().put("an", "1");
        config.player().put("packet-buffering", "0");
        config.player().put("flush_packets", "1");
        config.player().put("framedrop", "1");
        config.player().put("sync", "ext");
        config.player().put("start-on-prepared", "1");


        config.codec().put("tune", "zerolatency");
        config.codec().put("skip_loop_filter", "0");
        config.codec().put("skip_frame", "0");

        // flush_packets is put with "1" in both the player map and the format map.
        config.format().put("flush_packets", "1");
        config.format().put("fflags", "nobuffer");
        config.format().put("max_delay", "0");
        // Same transport value that getLiveConfig puts in its format map.
        config.format().put("rtsp_transport", "udp");

        return config;
    }
}
