package pridalin.sis.com.pridalin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app in its host against the stand-in camera and prints
 * each screen reached with its texts, ending on the live view. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host().withCamera();
        try {
            host.launch().until(PlayActivity.class).run(2000);
            System.out.println("== live view on " + PlayActivity.RTSP_URL + ": " + Host.describe(host.top()));
        } finally {
            host.close();
        }
    }
}
