/*
 * Checks MainActivity's start-up under Host: the splash delay before ConnectActivity, the location
 * permission branches, and the GPS-off prompt that leads to the system location settings. Tests
 * play the user: answer reads the activity's last permission request and calls
 * onRequestPermissionsResult with the chosen result, and press clicks a button of the latest
 * AlertDialog, each then stepping the looper. A new Host per test clears the app statics, so each
 * test's first splash is the long one.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app starts as Android starts it and opens ConnectActivity after the splash delay. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstLaunchOpensConnectAfterThreeSecondsLaterOnesAfterOne() throws Exception {
        // At 2.9 s of app time the first splash has not yet ended.
        host.launch().run(2900);
        assertTrue(host.top() instanceof MainActivity);
        // Past 3 s, the splash has opened ConnectActivity.
        host.run(200);
        assertTrue(host.top() instanceof ConnectActivity);
        // A single entry means MainActivity finished and Host removed it from the stack.
        assertEquals(1, host.stack.size());

        // A later launch in the same process waits only about 1 s, so 1.1 s is enough.
        host.open(new Intent(host.app, MainActivity.class)).run(1100);
        assertTrue(host.top() instanceof ConnectActivity);
    }

    /** The user answers the system's location prompt. */
    private void answer(int result) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = shadowOf(host.<android.app.Activity>top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Granting in the package manager first keeps permission checks in line with the result
        // passed below.
        if (result == PackageManager.PERMISSION_GRANTED) host.grant(asked.requestedPermissions);
        // One result for the one permission requested.
        host.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        host.run(100);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.run(100);
    }

    @Test
    public void permissionBranches() throws Exception {
        // Denied for good: told the SSID may show unknown, then on to the splash.
        host.open(new Intent(host.app, MainActivity.class));
        answer(PackageManager.PERMISSION_DENIED);
        // A permanent denial leads to a notice that the SSID may show as unknown, not to another
        // request.
        assertTrue(dialogMessage().contains("unknown SSID"));
        press(DialogInterface.BUTTON_POSITIVE);
        // This is the process's first splash, so it needs more than 3 s.
        host.run(3100);
        assertTrue(host.top() instanceof ConnectActivity);

        // Denied while a rationale may show: explained, Allow asks again, granting goes on.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With a rationale allowed, MainActivity shows its own explanation before asking the
        // system.
        host.open(new Intent(host.app, MainActivity.class));
        assertTrue(dialogMessage().startsWith("Require Allow"));
        press(DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_DENIED);
        // Denying again brings the explanation back instead of moving on.
        assertTrue(dialogMessage().startsWith("Require Allow"));
        press(DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_GRANTED);
        // A later launch, so about 1 s of splash is enough.
        host.run(1100);
        assertTrue(host.top() instanceof ConnectActivity);
    }

    @Test
    public void gpsOffPromptsForLocationSettings() throws Exception {
        LocationManager location = host.app.getSystemService(LocationManager.class);
        // With both providers off, location counts as disabled and the GPS prompt appears at
        // launch.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // launch grants location, so the GPS prompt is the only dialog shown.
        host.launch();
        assertEquals("GPS is not enabled. Do you want to go to settings menu?", dialogMessage());
        // The first No leads to a second warning rather than ending the prompt.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogMessage().startsWith("If you will not enable gps"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The settings Intent has no component in this app, so Host only records it in external.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());
        // Back from the settings screen, the splash goes on.
        host.stack.peek().pause().resume();
        // The first splash of this process, so just over 3 s is needed.
        host.run(3100);
        assertTrue(host.top() instanceof ConnectActivity);
    }
}
