package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: from the launch through ConnectActivity to the live view, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void connectsAndShowsLiveView() throws Exception {
        host.withCamera().launch().until(PlayActivity.class);
        assertNotNull(host.camera.token());
        assertNotNull(host.camera.clock());
        PlayActivity play = host.top();
        host.until(() -> "Rifle".contentEquals(((TextView) play.findViewById(R.id.tv_device_type)).getText()), 5000);
        assertEquals("Paper", ((TextView) play.findViewById(R.id.tv_target_type)).getText().toString());
        assertTrue(host.camera.userCommands().contains("Heart_Beat:10000"));
    }
}
