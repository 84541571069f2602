/*
 * Runs the startup screen: it caches device identifiers and the language, reads deep-link data
 * from the Branch session, and gates on the camera permission and, on API 33 and up, the
 * notification permission. It then waits out a minimum splash time and routes to main, event
 * connect or welcome. Control runs from onCreate to checkCameraPermission, then
 * onCameraPermissionGranted, then checkNotificationPermission when it applies, then
 * doSplashProcess, and finally checkOpenMethod on the UI thread. The deep-link fields are shared
 * state: onStart's callback fills them and checkOpenMethod reads them. When a deep-link API call
 * fails, the field it used is cleared and routing reruns, so it falls through to the next choice.
 */
package com.talvovik.cardholder.android.view.activity.splash;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.controller.service.FBMessagingService;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.EventGroupResponse;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.activity.event.ConnectEventActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;

import io.branch.referral.Branch;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {
    /**
     * T0 is when the splash wait starts, and T1 is the milliseconds measured from T0 on the
     * background thread.
     */
    public long T0, T1;
    /**
     * Both launchers are registered in onCreate because AndroidX allows registerForActivityResult
     * only before the activity is started.
     */
    private ActivityResultLauncher<Intent> cameraSettingResultLauncher;
    private ActivityResultLauncher<Intent> notificationSettingResultLauncher;
    /**
     * These are set only by the Branch callback in onStart. They stay null until a link supplies
     * them, and API failures reset them to an empty string.
     */
    public String deepLinkEventUid, deepLinkGroupNickName, invitedUserCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The result is ignored: coming back from the settings screen just checks the permission
        // again, which either continues or asks again.
        cameraSettingResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> checkCameraPermission());

        notificationSettingResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> checkNotificationPermission());

        // The ANDROID_ID is cached only when nothing is stored yet, so later launches keep the
        // first value.
        if (StringHelper.isEmpty(CachedData.getString("device_unique_id", ""))) {
            CachedData.setString("device_unique_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        if (StringHelper.isEmpty(DeviceUtil.getUDID()))
            DeviceUtil.generateDeviceUDID();

        CachedData.setString("language", StringHelper.getCurrentLanguage());

        // A restart launch skips the notification check, permissions and deep-link routing, and
        // goes straight to main.
        if (getIntent().getBooleanExtra("restart", false)) {
            gotoMain();
        } else {
            checkNotification();
            checkCameraPermission();
        }
    }

    private void checkNotification() {
        // A launch whose extras hold a non-empty "id" sets the unread-notification flag and
        // notifies the messaging service.
        if (getIntent().getExtras() != null && !StringHelper.isEmpty(getIntent().getExtras().getString("id"))) {
            CachedData.setBoolean("unread_notification", true);
            FBMessagingService.sendUnreadNotification();
        }
    }

    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] perm = new String[]{Manifest.permission.CAMERA};
            // Request code 1000 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(SplashActivity.this, perm, 1000);
        } else {
            onCameraPermissionGranted();
        }
    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions the
        // splash goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                String[] perm = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                ActivityCompat.requestPermissions(SplashActivity.this, perm, 1003);
            } else {
                onNotificationPermissionGranted();
            }
        } else {
            onNotificationPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so exactly one granted result is required. An
        // empty array, as for an interrupted request, counts as denied.
        boolean isGranted = grantResults.length == 1
                && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED;

        if (requestCode == 1000) {
            if (isGranted) {
                onCameraPermissionGranted();
            } else {
                // After a denial, a false rationale result means asking again would not show a
                // prompt, so the user is sent toward app settings. Otherwise the request is
                // repeated at once. Without the permission there is no path past the splash.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    showOpenCameraPermissionSetting();
                } else {
                    checkCameraPermission();
                }
            }
        } else if (requestCode == 1003) {
            if (isGranted) {
                onNotificationPermissionGranted();
            } else {
                // This follows the same rule as the camera branch: no splash process runs until
                // notifications are granted.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showOpenNotificationPermissionSetting();
                } else {
                    checkNotificationPermission();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showOpenCameraPermissionSetting() {
        // The dialog's action opens this app's details page in system settings. On return, the
        // launcher callback checks the permission again.
        DialogUtil.AlertDialog(this, getString(R.string.camera_permission_required), v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            cameraSettingResultLauncher.launch(intent);
        });
    }

    private void showOpenNotificationPermissionSetting() {
        DialogUtil.AlertDialog(this, getString(R.string.notification_permission_required), v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            notificationSettingResultLauncher.launch(intent);
        });
    }

    private void onCameraPermissionGranted() {
        // On API 33 and up, the notification permission is checked after the camera is granted;
        // below that, the camera alone gates the splash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission();
        } else {
            doSplashProcess();
        }
    }

    private void onNotificationPermissionGranted() {
        doSplashProcess();
    }

    private void doSplashProcess() {
        // T0 is taken just before the thread starts, so T1 is close to 0 and the thread sleeps
        // nearly the full 2000 ms. For example, with T1 = 3 it sleeps 1997 ms. An interrupted
        // sleep is logged and routing still runs.
        T0 = System.currentTimeMillis();
        new Thread(() -> {
            try {
                T1 = System.currentTimeMillis() - T0;
                if (T1 < 2000) {
                    Thread.sleep(2000 - T1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Routing starts activities and shows dialogs, so it is moved back to the UI thread.
            runOnUiThread(this::checkOpenMethod);
        }).start();
    }

    /*
     * Check how the user opened the app: from a deep link or manually.
     * - Deep link with an event uid: if it matches the cached event uid, go to main;
     *   otherwise check the event through the API and go to the welcome screen.
     * - Deep link with an event group: let the user choose one of the group's events.
     * - Manually: go to event connect if no event is cached, else go to main.
     * */

    private void checkOpenMethod() {
        String currentEventUID = CachedData.getString("current_event_uid", "");
        if (!StringHelper.isEmpty(deepLinkEventUid)) {
            if (deepLinkEventUid.equals(currentEventUID)) {
                // The link's usercode is cached as it is, which is null when the link carried
                // none.
                CachedData.setString("invited_user_code", invitedUserCode);
                gotoMain();
            } else {
                checkEventUid();
            }
        } else if (!StringHelper.isEmpty(deepLinkGroupNickName)) {
            checkEventGroup();
        } else if (StringHelper.isEmpty(currentEventUID)) {
            gotoEventConnect();
        } else {
            gotoMain();
        }
    }

    private void gotoEventConnect() {
        Intent intent = new Intent(SplashActivity.this, ConnectEventActivity.class);
        // The clear-task flags together with finish leave no splash screen to go back to.
        intent.putExtra("isBack", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void gotoMain() {
        // Each of the four event uids listed selects icons 1 to 4, and any other uid, including an
        // empty one, selects 0. For example, with a cached icon 0 and the first listed uid,
        // newIcon is 1 and changeAppIcon(0, 1) runs. With an equal value nothing changes.
        int currentIcon = CachedData.getInt("app_icon", 0);
        String currentEventUID = CachedData.getString("current_event_uid", "");
        int newIcon = 0;
        switch (currentEventUID) {
            case "08d32052903d4e6db4a0ff9a60f2119a": {
                newIcon = 1;
            }
            break;
            case "343072dabafc4bdba534405a97d884ab": {
                newIcon = 2;
            }
            break;
            case "36d96b0d18a046efa46603764e25c15a": {
                newIcon = 3;
            }
            break;
            case "b7ea8ecaa31142d1bf5e24a908a0c92f": {
                newIcon = 4;
            }
            break;
        }
        if (currentIcon != newIcon) {
            changeAppIcon(currentIcon, newIcon);
        }
        // The Handler uses the calling thread's looper, which here is the UI thread. MainActivity
        // starts 500 ms after any icon switch.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }, 500L);
    }

    private void changeAppIcon(int currentIcon, int newIcon) {
        // Each name has to be a component of this package, because setComponentEnabledSetting
        // addresses components by ComponentName.
        String TAG_DEFAULT_ICON = "com.talvovik.cardholder.android.view.activity.splash.SplashActivity";
        String TAG_OFFICIAL_ICON = "com.talvovik.cardholder.android.view.activity.splash.SplashActivityOfficialAlias";
        String TAG_MR_BUNNY_ICON = "com.talvovik.cardholder.android.view.activity.splash.SplashActivityMrBunnyAlias";
        String TAG_FUTURE_ICON = "com.talvovik.cardholder.android.view.activity.splash.SplashActivityFutureAlias";
        String TAG_FORMULA_ICON = "com.talvovik.cardholder.android.view.activity.splash.SplashActivityFormula2025Alias";

        String currentTag;
        String newTag;

        // An unknown cached value is treated as the default component, as is an unknown new value
        // below.
        switch (currentIcon) {
            case 1:
                currentTag = TAG_OFFICIAL_ICON;
                break;
            case 2:
                currentTag = TAG_MR_BUNNY_ICON;
                break;
            case 3:
                currentTag = TAG_FUTURE_ICON;
                break;
            case 4:
                currentTag = TAG_FORMULA_ICON;
                break;
            case 0:
            default:
                currentTag = TAG_DEFAULT_ICON;
                break;
        }

        switch (newIcon) {
            case 1:
                newTag = TAG_OFFICIAL_ICON;
                break;
            case 2:
                newTag = TAG_MR_BUNNY_ICON;
                break;
            case 3:
                newTag = TAG_FUTURE_ICON;
                break;
            case 4:
                newTag = TAG_FORMULA_ICON;
                break;
            case 0:
            default:
                newTag = TAG_DEFAULT_ICON;
                break;
        }

        PackageManager pm = getPackageManager();
        // The old component is disabled before the new one is enabled. DONT_KILL_APP keeps the
        // process alive while the launcher entry changes.
        pm.setComponentEnabledSetting(new ComponentName(this, currentTag), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, newTag), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The new index is cached only after both calls, so the next gotoMain compares against the
        // icon now shown.
        CachedData.setInt("app_icon", newIcon);
    }

    private void checkEventUid() {
        // The event lookup needs no auth. On success, the event uid, invite code and event info
        // are cached before going to welcome.
        Call<Event> eventInfoCall = ApiClient.getApiNoneAuthService().getEventInfo(deepLinkEventUid);
        Log.e("BaseActivity", "Deep Link Event UID: " + deepLinkEventUid);
        eventInfoCall.enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                Event responseData = response.body();
                if (response.isSuccessful() && responseData != null) {
                    CachedData.setString("current_event_uid", responseData.uid);
                    CachedData.setString("invited_user_code", invitedUserCode);
                    CachedData.setEventInfo(responseData);

                    gotoWelcome();
                    Log.e("BaseActivity", "CheckEventUid;" + deepLinkEventUid);
                    SplashActivity.this.finish();
                } else {
                    if (response.errorBody() != null) {
                        String errorString = ApiClient.getError(response.errorBody());
                        Log.e("CheckEventUid", errorString);
                    }
                    Log.e("BaseActivity", "manually");
                    // Clearing the uid before rerouting stops the same lookup from repeating, so
                    // checkOpenMethod moves on to the group link or to manual routing.
                    deepLinkEventUid = "";
                    checkOpenMethod();
                }
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                call.cancel();
                t.printStackTrace();
                Log.e("BaseActivity", "onFailure");
                deepLinkEventUid = "";
                checkOpenMethod();
            }
        });
    }

    private void checkEventGroup() {
        // The progress dialog is hidden in both callbacks, whether the call succeeds or fails.
        showProgressDialog(true);
        Call<EventGroupResponse> apiCall = ApiClient.getApiNoneAuthService().getLastTwoEventsByGroupNickName(deepLinkGroupNickName);
        apiCall.enqueue(new Callback<EventGroupResponse>() {
            @Override
            public void onResponse(Call<EventGroupResponse> call, Response<EventGroupResponse> response) {
                showProgressDialog(false);
                EventGroupResponse responseData = response.body();
                if (response.isSuccessful() && responseData != null) {
                    runOnUiThread(() -> {
                        // The dialog offers the events from the response. The confirmed choice
                        // comes back as an Object and is cast to Event, then cached as the current
                        // event.
                        DialogUtil.ChooseEventDialog(SplashActivity.this, responseData.events, new NotifyConfirm() {
                            @Override
                            public void onConfirm(Object o) {
                                Event event = (Event) o;
                                CachedData.setString("current_event_uid", event.uid);
                                CachedData.setEventInfo(event);

                                gotoWelcome();
                                SplashActivity.this.finish();
                            }
                        });
                    });
                } else {
                    if (response.errorBody() != null) {
                        String errorString = ApiClient.getError(response.errorBody());
                        Log.e("CheckGroupNickName", errorString);
                    }
                    // As with the event uid, clearing the group name makes the rerun fall through
                    // to manual routing.
                    deepLinkGroupNickName = "";
                    checkOpenMethod();
                }
            }

            @Override
            public void onFailure(Call<EventGroupResponse> call, Throwable t) {
                showProgressDialog(false);
                call.cancel();
                t.printStackTrace();
                deepLinkGroupNickName = "";
                checkOpenMethod();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // The extra is set on the launch intent before the session starts, asking Branch for a
        // fresh session on every onStart.
        intent.putExtra("branch_force_new_session", true);
        // The callback can arrive before or after the splash wait ends, and routing sees only the
        // fields that are set by the time checkOpenMethod runs.
        Branch.sessionBuilder(this).withCallback((universalObject, linkProperties, error) -> {
            if (error != null) {
                Log.e("BranchSDK_onStart", "branch init failed. Caused by -" + error.getMessage());
            } else {
                Log.i("BranchSDK_onStart", "branch init complete!");
                if (universalObject != null) {
                    if (universalObject.getContentMetadata() != null) {
                        JSONObject json = universalObject.getContentMetadata().convertToJson();
                        try {
                            if (json.has("event")) {
                                deepLinkEventUid = json.getString("event");
                                Log.e("Event UID: ", deepLinkEventUid);
                            }
                            if (json.has("event_group")) {
                                deepLinkGroupNickName = json.getString("event_group");
                            }
                            if (json.has("usercode")) {
                                invitedUserCode = json.getString("usercode");
                            }
                            // The codes belong to the link's event, or to the current event when
                            // the link names none.
                            String accessReferralEventUid = StringHelper.isEmpty(deepLinkEventUid) ? CachedData.getString("current_event_uid", "") : deepLinkEventUid;
                            // An access code caches the event uid, the code and the flag that asks
                            // for the access view.
                            if (json.has("ticket_access_code")) {
                                String ticketAccessCode = json.getString("ticket_access_code");

                                CachedData.setString("event_uid_for_access_referral", accessReferralEventUid);
                                CachedData.setString("ticket_access_code", ticketAccessCode);
                                CachedData.setBoolean("redirect_access_view", true);
                            }
                            // A referral code caches the event uid and the code, but sets no
                            // redirect flag.
                            if (json.has("referral_code")) {
                                String referralCode = json.getString("referral_code");
                                CachedData.setString("event_uid_for_access_referral", accessReferralEventUid);
                                CachedData.setString("referral_code", referralCode);
                            }
                            // The QR values are cached under their own keys without any event uid.
                            if (json.has("ticket_invited_qr")) {
                                String ticketInvitedQr = json.getString("ticket_invited_qr");
                                CachedData.setString("ticket_invited_qr", ticketInvitedQr);
                            }
                            if (json.has("transfer_invited_qr")) {
                                String transferInvitedQr = json.getString("transfer_invited_qr");
                                CachedData.setString("transfer_invited_qr", transferInvitedQr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).withData(intent.getData()).init();
    }

    @Override
    protected boolean onBackButtonPressed() {
        return true;
    }
}
