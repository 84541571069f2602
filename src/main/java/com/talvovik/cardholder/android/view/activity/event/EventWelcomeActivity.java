/*
 * Shows the welcome screen for the event cached by the connect step: its image, and a welcome text
 * chosen by the device language with a formatted fallback. On continue it compares the launcher
 * icon number stored under "app_icon" with the number the current event uid maps to. A mismatch
 * restarts the app through the splash screen, using whichever launcher alias is enabled; a match
 * goes straight to the main screen. Both exits clear the task, so back does not return here.
 */
package com.talvovik.cardholder.android.view.activity.event;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.splash.SplashActivity;

public class EventWelcomeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_welcome);

        initVariable();
        initUI();
    }

    private void initVariable() {
        // Copies the logged-in flag into "event_login_suggested" each time this screen is created.
        CachedData.setBoolean("event_login_suggested", CachedData.getBoolean("user_logged_in", false));
    }

    private void initUI() {
        String eventName = CachedData.getString("event_name", "");

        String welcome;
        // Only "es" selects the Spanish text; every other language uses the English one.
        boolean isSpanish = StringHelper.getCurrentLanguage().equals("es");
        if (isSpanish) {
            welcome = CachedData.getString("event_welcome_es", "");
        } else {
            welcome = CachedData.getString("event_welcome_en", "");
        }

        // For example, when both cached texts are empty the string resource is formatted with the
        // cached event name.
        if (StringHelper.isEmpty(welcome))
            welcome = String.format(getString(R.string.your_talvovik_dchip_is_ready_for), eventName);

        String eventImage = CachedData.getString("event_image", "");
        ImageView imgEvent = findViewById(R.id.img_event);
        Glide.with(this).load(eventImage).centerCrop().into(imgEvent);

        TextView txtWelcome = findViewById(R.id.txt_welcome_description);
        txtWelcome.setText(welcome);

        findViewById(R.id.btn_continue).setOnClickListener(v -> {
            checkAppIcon();
        });
    }

    private void checkAppIcon() {
        // 0 when no icon number has been stored yet.
        int iconId = CachedData.getInt("app_icon", 0);
        String eventUid = CachedData.getString("current_event_uid", "");

        // Each known event has its own launcher icon
        int icon = 0;
        if (eventUid.equals("08d32052903d4e6db4a0ff9a60f2119a")) {
            icon = 1;
        } else if (eventUid.equals("343072dabafc4bdba534405a97d884ab")) {
            icon = 2;
        } else if (eventUid.equals("36d96b0d18a046efa46603764e25c15a")) {
            icon = 3;
        } else if (eventUid.equals("b7ea8ecaa31142d1bf5e24a908a0c92f")) {
            icon = 4;
        }

        if (iconId != icon) {
            gotoSplashActivity();
        } else {
            gotoMainActivity();
        }
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes all earlier activities, so the main screen
        // becomes the root of the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * True only for the explicitly enabled state; the default state from the manifest does not
     * count as enabled here.
     */
    private boolean isComponentEnabled(String className) {
        ComponentName component = new ComponentName(this, className);
        int state = getPackageManager().getComponentEnabledSetting(component);
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void gotoSplashActivity() {
        // Restart through whichever launcher alias is currently enabled
        Intent intent = null;
        if (isComponentEnabled("com.talvovik.cardholder.android.view.activity.splash.SplashActivityOfficialAlias")) {
            intent = new Intent();
            intent.setComponent(
                    new ComponentName(
                            this,
                            "com.talvovik.cardholder.android.view.activity.splash.SplashActivityOfficialAlias"
                    )
            );
        } else if (isComponentEnabled("com.talvovik.cardholder.android.view.activity.splash.SplashActivityMrBunnyAlias")) {
            intent = new Intent();
            intent.setComponent(
                    new ComponentName(
                            this,
                            "com.talvovik.cardholder.android.view.activity.splash.SplashActivityMrBunnyAlias"
                    )
            );
        } else if (isComponentEnabled("com.talvovik.cardholder.android.view.activity.splash.SplashActivityFutureAlias")) {
            intent = new Intent();
            intent.setComponent(
                    new ComponentName(
                            this,
                            "com.talvovik.cardholder.android.view.activity.splash.SplashActivityFutureAlias"
                    )
            );
        } else if (isComponentEnabled("com.talvovik.cardholder.android.view.activity.splash.SplashActivityFormula2025Alias")) {
            intent = new Intent();
            intent.setComponent(
                    new ComponentName(
                            this,
                            "com.talvovik.cardholder.android.view.activity.splash.SplashActivityFormula2025Alias"
                    )
            );
        } else {
            intent = new Intent(this, SplashActivity.class);
        }

        // Marks this launch with a "restart" extra for the splash screen to read, and clears the
        // task like the main-screen path.
        intent.putExtra("restart", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
