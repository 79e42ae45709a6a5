package pridalin.sis.com.pridalin.network;

/**
 * Command and data traffic use separate ports on one host, the camera.ip setting (default the
 * camera's own address).
 */
public class Conf {

    public static final int DATA_PORT = 8787;

    public static final int CMD_PORT = 7878;

    public static final String IP = System.getProperty("camera.ip", "192.168.42.1");
}
