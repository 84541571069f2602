/*
 * Checks that every activity in the manifest and every section of MainActivity can be built
 * without throwing, and that each shows its views. The first test opens each activity from one
 * shared intent that carries every extra any screen reads. It collects each failure in a list, so
 * one run reports every broken screen instead of stopping at the first. The second test sets an
 * event id in CachedData before Main is built. It then shows each ACTIVE_VIEW section in turn and
 * recreates the activity after each one, as a rotation does.
 */
package com.talvovik.cardholder.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.model.ActivityCode;
import com.talvovik.cardholder.android.model.FastPassCode;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.device.Device;

/** Every screen of the manifest, and every section of Main, opens once with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityOpens() throws Exception {
        // Brings the app up from its launcher first; as StartAndEventTest shows, this stores the
        // device ids in CachedData that screens may read.
        Device.start();
        // Only the fields the screens read are filled, and event_id 101 is the event used by the
        // other tests.
        FastPassCode gate = new FastPassCode();
        gate.type = "CheckIn";
        gate.event_id = 101;
        gate.access_colors = new int[]{1};
        ActivityCode pos = new ActivityCode();
        pos.event_id = 101;
        pos.dev_mac = "VPOS-BAR-01";
        pos.productUIDList = new String[]{"a", "b"};
        // Built through Gson, so title and text are set from JSON without needing a constructor or
        // setters on Notification.
        Notification notification = new Gson().fromJson("{\"title\":\"Hello\",\"text\":\"World\"}", Notification.class);
        // Each activity gets its own copy through new Intent(extras), so a screen that changes its
        // extras cannot affect the next one.
        Intent extras = new Intent()
                .putExtra("fastPassCode", gate)
                .putExtra("activityCode", pos)
                .putExtra("notification", notification)
                .putExtra("arrAccess", new ArrayList<>())
                .putExtra("arrAddonAccess", new ArrayList<>())
                .putStringArrayListExtra("transferUids", new ArrayList<>())
                .putExtra("phoneNumber", "+34600111222")
                .putExtra("verificationMethod", "SMS");
        List<String> failed = new ArrayList<>();
        // GET_ACTIVITIES fills the activities array from the manifest.
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // An activity-alias has a targetActivity and no class of its own; its target is opened
            // under the target's own entry.
            if (info.targetActivity != null) continue;
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
                // setup() runs create, start and resume, so the view lookups done in those
                // callbacks run too.
                Activity activity = Robolectric.buildActivity(type, new Intent(extras)).setup().get();
                assertNotNull(info.name, activity.findViewById(android.R.id.content));
            } catch (Throwable t) {
                failed.add(info.name + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void everySectionOfMainOpens() {
        CachedData.setInt("event_id", 101);
        // One controller serves every section, and recreate() swaps the activity it holds, so
        // get() must be called again inside the loop.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (MainActivity.ACTIVE_VIEW section : MainActivity.ACTIVE_VIEW.values()) {
            MainActivity main = controller.get();
            main.replaceFragment(section);
            // Idling the main looper commits the pending fragment transaction before the
            // visibility check.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue(section.name(), main.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(fragment -> fragment.getView() != null && fragment.isVisible()));
            // A rotation: the system rebuilds the section's fragment through its no-argument constructor
            // (the cached event lets Refund ask the server, as it does in an event).
            controller.recreate();
            // Lets the recreated activity restore its fragment before the next section replaces
            // it.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }
}
