/*
 * Drives the app through Device as a user does, from the launcher. A fresh install lands on
 * ConnectEventActivity and stores a device udid. A known event code leads through the welcome
 * screen to Main's account section. An empty or unknown code keeps the connect screen and shows a
 * toast. Each device.run returns the screen as text, and that text is checked with contains.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvovik.cardholder.android.common.cache.CachedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;

/** J1 start and J2 join an event by its code, from the launcher as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class StartAndEventTest {

    @Test
    public void freshInstallOpensConnectEventAndStoresDeviceIds() {
        Device device = Device.start();
        assertEquals("ConnectEventActivity", device.activity().getClass().getSimpleName());
        assertTrue(CachedData.getString("device udid", "").length() > 0);
    }

    @Test
    public void joinByCodeShowsWelcomeThenHome() {
        Device device = Device.start();
        device.run("type edt_event_code FEST26");
        device.run("tap btn_continue");
        // The wait lets the event lookup answer before the screen is read.
        String welcome = device.run("wait 1");
        assertTrue(welcome, welcome.contains("[activity] EventWelcomeActivity"));
        assertTrue(welcome, welcome.contains("Summer Sound Fest"));
        String home = device.run("tap btn_continue");
        assertTrue(home, home.contains("[activity] MainActivity [fragment] AccountFragment"));
    }

    @Test
    public void emptyOrUnknownCodeStaysOnConnectEvent() {
        Device device = Device.start();
        // The code field is still empty here, so the toast comes from the empty input.
        String empty = device.run("tap btn_continue");
        assertTrue(empty, empty.contains("[toast]"));
        device.run("type edt_event_code NOPE");
        String unknown = device.run("tap btn_continue");
        assertTrue(unknown, unknown.contains("[activity] ConnectEventActivity"));
        assertTrue(unknown, unknown.contains("[toast]"));
    }
}
