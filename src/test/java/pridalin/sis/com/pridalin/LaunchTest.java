package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts as Android starts it and opens ConnectActivity after the splash delay. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstLaunchOpensConnectAfterThreeSeconds() throws Exception {
        host.launch().run(2900);
        assertTrue(host.top() instanceof MainActivity);
        host.run(200);
        assertTrue(host.top() instanceof ConnectActivity);
        assertEquals(1, host.stack.size());
    }
}
