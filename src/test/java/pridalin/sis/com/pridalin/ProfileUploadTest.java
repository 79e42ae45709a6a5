/*
 * Checks the profile upload against a local ProfileServer on port 18080, which records each posted
 * body and answers with a settable status. The first post comes at start, with deviceType MOBILE
 * and an empty connectedDevice. After a camera connects, the next network change posts again with
 * a TACHOGRAPH block. A failing server gets three tries: one at start and one on each of the next
 * two network changes. The upload then stops observing NetworkMgr, while other observers keep
 * hearing every change. The server is shared by the whole class, so tearDown clears its bodies and
 * status.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import pridalin.sis.com.pridalin.manager.NetworkMgr;
import pridalin.sis.com.profile.ProfileServer;

/** The phone profile is posted from the app's start, the camera's block once one was connected. */
@RunWith(RobolectricTestRunner.class)
public class ProfileUploadTest {
    private static ProfileServer server;
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class: started before the first test, stopped after the
        // last.
        server = new ProfileServer(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        host.close();
        // The server outlives each test, so its bodies and its 200 status are reset here.
        server.bodies.clear();
        server.status = 200;
    }

    /** Switches the active network between Wi-Fi and mobile, as the system reports a change. */
    private void changeNetwork(int type) throws InterruptedException {
        // Makes the active network a connected one of the given type, then broadcasts
        // CONNECTIVITY_ACTION so receivers re-read it; the 500 ms run lets any resulting post go
        // out.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(500);
    }

    @Test
    public void postsProfileAtStartThenCameraBlockAfterConnecting() throws Exception {
        // With no camera yet, only start has posted, so exactly one body arrives.
        host.until(() -> server.bodies.size() == 1, 5000);
        JSONObject phone = new JSONObject(server.bodies.get(0));
        assertEquals("MOBILE", phone.getString("deviceType"));
        assertEquals(0, phone.getJSONObject("connectedDevice").length());

        host.withCamera().launch().until(PlayActivity.class);
        // Connecting alone posts nothing new; the network change triggers the post that carries
        // the camera block.
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        host.until(() -> server.bodies.size() == 2, 5000);
        JSONObject retry = new JSONObject(server.bodies.get(1));
        assertEquals("TACHOGRAPH", retry.getJSONObject("connectedDevice").getString("deviceType"));
    }

    /** The profile upload leaves the network observers once done; one added after it still hears every change. */
    @Test
    public void observersAfterTheUploadHearEachChange() throws Exception {
        host.until(() -> server.bodies.size() == 1, 5000);
        List<Integer> heard = new ArrayList<>();
        NetworkMgr.getInstance().addObserver(heard::add);
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        changeNetwork(ConnectivityManager.TYPE_MOBILE); // the upload's last try: it leaves during this change
        // The first NETWORK_3G_4G is heard before any change is sent, then one entry follows for
        // each of the two changes, including the one during which the upload leaves.
        assertEquals(List.of(NetworkMgr.NETWORK_3G_4G, NetworkMgr.NETWORK_WIFI, NetworkMgr.NETWORK_3G_4G), heard);
    }

    @Test
    public void givesUpAfterThreeFailedTries() throws Exception {
        // Status 500 makes every try fail.
        server.status = 500;
        host.until(() -> server.bodies.size() == 1, 5000);
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        changeNetwork(ConnectivityManager.TYPE_MOBILE);
        changeNetwork(ConnectivityManager.TYPE_WIFI);
        host.run(1000);
        // Start plus the first two changes make three bodies; the third change and one more second
        // add none.
        assertEquals(3, server.bodies.size());
        assertTrue(server.bodies.get(2).contains("ANDROID"));
    }
}
