/*
 * Shared base for the app's screens. It locks portrait, colors the status bar area and routes the
 * system back action through an overridable hook. It also gives subclasses helpers for toolbar
 * setup, a modal progress spinner, a beep-and-vibrate cue and navigation to common screens. The
 * beep player is created lazily by initBeepSound, used by playBeepSoundAndVibrate and released in
 * onDestroy, so a subclass must call initBeepSound before it expects sound. scanBarcode pairs with
 * ScanBarcodeActivity: it passes the prompt as the "message" extra and leaves result handling to
 * the caller's launcher.
 */
package com.talvovik.cardholder.android.view.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowInsets;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.view.activity.barcode.ScanBarcodeActivity;
import com.talvovik.cardholder.android.view.activity.event.EventWelcomeActivity;
import com.talvovik.cardholder.android.view.activity.login.LoginMobileActivity;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Vibration length in milliseconds, used by both vibrate paths.
     */
    public static final long VIBRATE_DURATION = 200;

    /**
     * Non-null only while a spinner shown by showProgressDialog has not yet been dismissed through
     * it.
     */
    private KProgressHUD mProgressDialog;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // On API 35 and later the decor view is padded by the status bar height and painted with
        // the primary color, so content sits below a colored strip; older versions color the bar
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
                v.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
                v.setPadding(0, statusBarInsets.top, 0, 0);
                return insets;
            });
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary));
        }

        // An enabled callback tied to this lifecycle, so it takes every back press while the
        // activity is alive; a subclass returning true from onBackButtonPressed keeps the screen
        // open.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                if (!onBackButtonPressed())
                    finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Installs the toolbar as the action bar with an empty title; when isHomeAsUp is false the
     * indicator becomes a home icon, dark or white according to isDarkIcon. A navigation tap calls
     * confirm with null, so the callback must not rely on its argument.
     */
    public void setActionBar(Toolbar toolbar, boolean isHomeAsUp, boolean isDarkIcon, NotifyConfirm confirm) {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (!isHomeAsUp) {
                int drawableId = isDarkIcon ? R.drawable.ic_home_black : R.drawable.ic_home_white;
                actionBar.setHomeAsUpIndicator(drawableId);
            }

            actionBar.setTitle("");
        }

        toolbar.setNavigationOnClickListener(v -> confirm.onConfirm(null));
    }

    public void showBackButton(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releasing and nulling the player lets a later initBeepSound build a fresh one.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Empty default so subclasses can register this activity as a click listener and override it.
     */
    @Override
    public void onClick(View v) {

    }

    public void initBeepSound() {
        // Guarded so repeated calls reuse one player.
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.tick);
        }
    }

    public void playBeepSoundAndVibrate() {
        if (mMediaPlayer != null)
            mMediaPlayer.start();

        // Any exception from the vibrator is printed and swallowed so the caller always continues.
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists from API 26; older devices use the plain duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(
                        VIBRATE_DURATION,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new spinner is built only when none is showing, so repeated true calls do not stack
     * dialogs. It cannot be cancelled by the user, so each true call needs a matching false call
     * to remove it.
     */
    public synchronized void showProgressDialog(boolean isShow) {
        if (isShow) {
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setBackgroundColor(getResources().getColor(R.color.primary, getTheme()))
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Returning false lets the back callback finish the activity.
     */
    protected boolean onBackButtonPressed() {
        return false;
    }

    public void gotoWelcome() {
        Intent intent = new Intent(this, EventWelcomeActivity.class);
        startActivity(intent);
    }

    public void scanBarcode(ActivityResultLauncher<Intent> launcher, String message) {
        Intent intent = new Intent(this, ScanBarcodeActivity.class);
        intent.putExtra("message", message);
        launcher.launch(intent);
    }

    public void gotoLogin() {
        Intent intent = new Intent(this, LoginMobileActivity.class);
        startActivity(intent);
    }

    public void confirmSessionExpired() {
        // Clears the "check_session_expired" flag before the dialog appears; confirming opens the
        // login screen without finishing this one.
        CachedData.setBoolean("check_session_expired", false);
        DialogUtil.ConfirmDialog(this, getString(R.string.error_session_expired), confirm -> {
            gotoLogin();
        }, false);
    }
}
