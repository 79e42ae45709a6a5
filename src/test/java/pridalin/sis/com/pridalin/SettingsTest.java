/*
 * Tests the settings screens reached from the live view, against Host's camera. It covers listing
 * values between Menu_Enter and Menu_Exit, picking an option that has icons, renaming the device,
 * and how SettingsActivity treats each kind of result from its option screens. Helpers find rows
 * in the top screen's RecyclerView by their tvName or tvOption text and read a row's value, check
 * mark or icon; count reads how many requests with an id the camera got. Two tests skip the UI:
 * one feeds scripted replies to Api.getSettingOptions to pin down the option-list parsing, and one
 * checks the type field of RequestBuilder's warning requests.
 */
package pridalin.sis.com.pridalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pridalin.sis.com.camera.FakeCamera;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.RequestBuilder;
import pridalin.sis.com.pridalin.network.cmd.ResponseSetOptionListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;

/** The settings list from the live view, changing an option, renaming the device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /** Launches, connects and opens the settings list with the live view's settings button. */
    private void openSettings() throws Exception {
        host.withCamera().launch().until(PlayActivity.class);
        // The settings button opens SettingsActivity; the chain waits for it to be on top.
        host.click(R.id.btn_enter_settings).until(SettingsActivity.class);
        // The list fills from camera replies; the Version row showing, within 10 s, means the rows
        // are in.
        host.until(() -> row("Version") != null, 10000);
    }

    /** The shown row of the top screen's list whose name (or option) is name, null if none. */
    private View row(String name) {
        // Only attached child views are searched, so a row scrolled out of view is not found.
        RecyclerView list = host.top().findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Setting rows carry tvName and option rows tvOption; a row with neither would fail
            // here.
            TextView first = v.findViewById(R.id.tvName) != null ? v.findViewById(R.id.tvName) : v.findViewById(R.id.tvOption);
            if (name.contentEquals(first.getText())) return v;
        }
        return null;
    }

    private String value(String name) {
        // Callers must make sure the row is shown first, since row returns null otherwise.
        return ((TextView) row(name).findViewById(R.id.tvValue)).getText().toString();
    }

    private boolean checked(String option) {
        return ((Checkable) row(option).findViewById(R.id.rbSelect)).isChecked();
    }

    private Object icon(String option) {
        return ((ImageView) row(option).findViewById(R.id.ivOptionIcon)).getDrawable();
    }

    private long count(int msgId) {
        // Counts the camera's logged requests with this id since it started.
        return host.camera.requests().stream().filter(id -> id == msgId).count();
    }

    @Test
    public void listsSettingsInsideTheCameraMenu() throws Exception {
        openSettings();
        // Values shown come from the camera's settings.
        assertEquals("Camera 1", value("Device Name"));
        assertEquals("Rifle", value("Shooting Device"));
        assertEquals("1080P", value("Video Resolution"));
        assertFalse(value("Version").isEmpty());
        // Opening the list sent Menu_Enter, and going back must send Menu_Exit.
        assertTrue(host.camera.userCommands().contains("Menu_Enter"));
        host.back().until(PlayActivity.class);
        assertTrue(host.camera.userCommands().contains("Menu_Exit"));
        // 2051 is counted over the whole test, connection included.
        assertEquals("no option screen opened: types not fetched again", 2, count(2051));
    }

    @Test
    public void changesAnOptionFetchingItsIcons() throws Exception {
        openSettings();
        row("Reticle Color").performClick();
        // Waits up to 10 s for the Green row and for both the Green and Red icons to be loaded.
        host.until(SettingOptionsActivity.class).until(() -> row("Green") != null && icon("Green") != null && icon("Red") != null, 10000);
        assertTrue(checked("Red"));
        assertFalse(checked("Green"));
        // Exactly one request with id 261 by this point.
        assertEquals(1, count(261));
        row("Green").performClick();
        // A 100 ms run after selecting lets the choice register before Save, which returns to the
        // list.
        host.run(100).click(R.id.tvSave).until(SettingsActivity.class);
        // The camera stores the new value and the list row shows it.
        assertEquals("Green", host.camera.settings().get("Reticle Color"));
        assertEquals("Green", value("Reticle Color"));
        // saveBtn leaves for the live view, again through Menu_Exit.
        host.click(R.id.saveBtn).until(PlayActivity.class);
        assertTrue(host.camera.userCommands().contains("Menu_Exit"));
    }

    @Test
    public void renamesTheDevice() throws Exception {
        openSettings();
        row("Device Name").performClick();
        host.until(DeviceNameActivity.class);
        TextView name = host.top().findViewById(R.id.etName);
        assertEquals("Camera 1", name.getText().toString());
        // An empty name is refused with a save failed toast, and DeviceNameActivity stays open.
        name.setText("");
        host.click(R.id.tvSave).until(() -> "save failed".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(host.top() instanceof DeviceNameActivity);
        name.setText("Range 2");
        host.click(R.id.tvSave).until(SettingsActivity.class);
        assertEquals("Range 2", host.camera.settings().get("Device Name"));
        assertEquals("Range 2", value("Device Name"));
    }

    /**
     * SettingsActivity's results: a cancelled option screen keeps the row, a refused save stays on
     * the option screen, a saved one updates the row, and leaving the list after an option screen
     * fetches device and target types again for the live view.
     */
    @Test
    public void settingsResultsAndTypeRefresh() throws Exception {
        // A settings file of its own: Target's value Bow is in neither of its options, so its
        // option screen opens with nothing checked.
        File settings = File.createTempFile("settings", ".json");
        // Single quotes are swapped for double quotes to make valid JSON.
        Files.write(settings.toPath(), ("{'settings': {'Device Name': {'value': 'Camera 1'},"
                + " 'Shooting Device': {'value': 'Rifle', 'options': ['Rifle', 'Pistol']},"
                + " 'Target': {'value': 'Bow', 'options': ['Paper', 'Steel']}}}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Replaces Host's camera before connecting, with these settings and a fresh sd directory.
        host.camera = new FakeCamera(Files.createTempDirectory("sd").toFile(), settings).start();
        openSettings();

        row("Shooting Device").performClick();
        host.until(SettingOptionsActivity.class).until(() -> row("Pistol") != null, 5000);
        // Back from the option screen cancels: the row keeps Rifle and no 2052 request is sent.
        host.back().until(SettingsActivity.class);
        assertEquals("Rifle", value("Shooting Device"));
        assertEquals(0, count(2052));

        row("Target").performClick();
        host.until(SettingOptionsActivity.class).until(() -> row("Paper") != null, 5000);
        assertFalse(checked("Paper") || checked("Steel"));
        // Saving with nothing checked fails and stays on the option screen.
        host.click(R.id.tvSave).until(() -> "save failed".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(host.top() instanceof SettingOptionsActivity);
        host.back().until(SettingsActivity.class);
        // Backing out after the failed save keeps Bow in the row.
        assertEquals("Bow", value("Target"));

        row("Shooting Device").performClick();
        host.until(SettingOptionsActivity.class).until(() -> row("Pistol") != null, 5000);
        row("Pistol").performClick();
        host.run(100).click(R.id.tvSave).until(SettingsActivity.class);
        assertEquals("Pistol", value("Shooting Device"));

        // Leaving the list after option screens fetches types again, so the live view's
        // tv_device_type shows Pistol.
        host.click(R.id.saveBtn).until(PlayActivity.class);
        assertEquals("Pistol", ((TextView) host.top().findViewById(R.id.tv_device_type)).getText().toString());
    }

    /** Api reads the camera's option text as a list of quoted items; with icons each is option:icon path. */
    @Test
    public void optionListsAreSplitIntoQuotedItems() throws Exception {
        // After the quote swap, the first options text holds backslash-escaped quotes and no
        // spaces, and the second holds plain quotes with a space after the comma; both must split
        // into their items.
        String[] replies = {
                // escaped quotes inside the text; a colon is part of the option when there are no icons
                "{'rval':0,'msg_id':2050,'param':'Zoom','have_icon':'no','options':'[\\\\\\'1:1\\\\\\',\\\\\\'16:9\\\\\\',\\\\\\'Wide Angle\\\\\\']'}",
                "{'rval':0,'msg_id':2050,'param':'Color','have_icon':'yes','options':'[\\'Red:/SD/.icons/red.png\\', \\'Blue:/SD/.icons/icon-no.png\\']'}"};
        // The two replies are given in the order of the two calls below, and the engine starts
        // after the socket is listening.
        try (ServerSocket camera = Host.scriptedCamera(replies[0].replace('\'', '"'), replies[1].replace('\'', '"'))) {
            Host.startEngine(new LinkedBlockingQueue<>());
            BlockingQueue<Object> results = new LinkedBlockingQueue<>();
            ResponseSetOptionListener listener = new ResponseSetOptionListener() {
                public void onResponse(Responses.SettingOptions options) { results.add(options); }
                public void onError(String err) { results.add(err); }
            };
            Api.getSettingOptions("Zoom", listener);
            Responses.SettingOptions plain = (Responses.SettingOptions) results.poll(10, TimeUnit.SECONDS);
            assertFalse(plain.haveIcon);
            // With have_icon no, colons stay inside the option names 1:1 and 16:9.
            assertEquals("[1:1, 16:9, Wide Angle]", options(plain.options));
            assertNull(plain.options.get(1).icon);

            Api.getSettingOptions("Color", listener);
            Responses.SettingOptions icons = (Responses.SettingOptions) results.poll(10, TimeUnit.SECONDS);
            assertTrue(icons.haveIcon);
            // With icons, each item splits at its first colon into the option name and its icon
            // path.
            assertEquals("[Red, Blue]", options(icons.options));
            assertEquals("/SD/.icons/red.png", icons.options.get(0).icon);
            assertEquals("/SD/.icons/icon-no.png", icons.options.get(1).icon);
        }
    }

    /** Each warning setting is sent under its own key. */
    @Test
    public void warningSettingsSendTheirOwnKeys() throws Exception {
        // Each builder returns JSON whose type field must name its own warning.
        assertEquals("LDWS", new JSONObject(RequestBuilder.setLDWS("on")).getString("type"));
        assertEquals("FCWS", new JSONObject(RequestBuilder.setFCWS("on")).getString("type"));
    }

    private static String options(List<Responses.Option> list) {
        // Joins the option names as List.toString does, for example [Red, Blue].
        return list.stream().map(o -> o.option).collect(java.util.stream.Collectors.toList()).toString();
    }
}
