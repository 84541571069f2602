/*
 * Shows one notification passed in the launching intent, stores it back to the local database and
 * refreshes the cached unread flag, then offers redemption when it carries an unredeemed promo or
 * token reward. The button either closes the screen or posts a redeem request. On success the
 * notification is saved as redeemed. If it belongs to an event other than the cached current one,
 * that event is fetched and cached before moving to the welcome screen. Otherwise a transfer sync
 * is started and RESULT_OK goes back to the caller, which NotificationsActivity answers by
 * finishing itself.
 */
package com.talvovik.cardholder.android.view.activity.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.model.RedeemResponse;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationDetailActivity extends BaseActivity {

    /**
     * Deserialized from the "notification" extra; mutated in place on a successful redeem and
     * written back through DBManager.
     */
    private Notification notification;
    /**
     * Set only by initUI; decides whether the button sends a redeem request or just closes the
     * screen.
     */
    private boolean redeemAvailable;
    /* -------------------------------------------------------------------------
       Life cycle and initialization
       ------------------------------------------------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        // Must run first, because updateNotificationRead and initUI both read the notification
        // field it fills.
        initVariable();
        updateNotificationRead();
        initUI();
    }

    private void initVariable() {
        Intent receivedIntent = getIntent();
        notification = (Notification) receivedIntent.getSerializableExtra("notification");

        // Starts false so the button only closes unless initUI finds a redeemable reward.
        redeemAvailable = false;
    }

    private void updateNotificationRead() {
        if (notification != null) {
            // When launched from NotificationsActivity, the extra already has is_read set to true,
            // so this write persists the read state.
            DBManager.getInstance().updateNotification(notification);
        }
        // Counted after the write so the cached "unread_notification" flag accounts for this
        // notification; it becomes false once no unread rows remain.
        boolean isUnreadNotification = DBManager.getInstance().getUnreadNotificationCount() > 0;
        CachedData.setBoolean("unread_notification", isUnreadNotification);
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, v -> finish());

        ImageView imgNotification = findViewById(R.id.img_notification);
        TextView txtTitle = findViewById(R.id.txt_notification_title);
        TextView txtText = findViewById(R.id.txt_notification_text);
        Button btnContinue = findViewById(R.id.btn_continue);

        // The image is loaded only for a non-empty picture; otherwise the view keeps its layout
        // default.
        if (!StringHelper.isEmpty(notification.picture)) {
            Glide.with(this)
                    .load(notification.picture)
                    .centerCrop()
                    .into(imgNotification);
        }
        txtTitle.setText(notification.title);
        txtText.setText(notification.text);

        btnContinue.setText(getString(R.string.close));
        // Redeemable when promo_amount is positive, or when token_number and token_amount are both
        // positive; e.g. token_number 2 with token_amount 0 and no promo stays a plain close
        // button, as does any notification already marked is_redeemed.
        if (notification.promo_amount > 0 || (notification.token_number > 0 && notification.token_amount > 0)) {
            if (!notification.is_redeemed) {
                redeemAvailable = true;
                btnContinue.setText(getString(R.string.redeem));
            }
        }
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkToRedeemNotification();
            }
        });
    }

    private void checkToRedeemNotification() {
        if (redeemAvailable) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_id", notification.event_id);
                // The receipt email comes from the cache, an empty string if none is stored.
                jsonObject.put("receipt_email", CachedData.getString("email", ""));
                jsonObject.put("token_number", notification.token_number);
                jsonObject.put("token_amount", notification.token_amount);
                jsonObject.put("promo_amount", notification.promo_amount);
                jsonObject.put("notification_id", notification.id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RequestBody requestBody = RequestBody.create(jsonObject.toString(), ApiClient.MEDIA_TYPE);
            Call<RedeemResponse> call = ApiClient.getService().redeemPromotion(requestBody);
            call.enqueue(new Callback<RedeemResponse>() {
                @Override
                public void onResponse(@NonNull Call<RedeemResponse> call, @NonNull Response<RedeemResponse> response) {
                    RedeemResponse result = response.body();
                    // A rejected or empty response closes the screen without setting a result, so
                    // the caller's RESULT_OK handler does not run.
                    if (!response.isSuccessful() || result == null) {
                        call.cancel();
                        finish();
                    } else {
                        // Persisted so that, when the list reloads from the database, this
                        // notification is no longer offered for redemption.
                        notification.is_redeemed = true;
                        DBManager.getInstance().updateNotification(notification);

                        String notificationEventUid = notification.event_uid;
                        String currentEventUid = CachedData.getString("current_event_uid", "");
                        // Switches events only for a non-empty notification event_uid that differs
                        // from the cached one; if no current uid is cached (empty default), any
                        // non-empty uid triggers the switch.
                        if (!StringHelper.isEmpty(notificationEventUid) && !notificationEventUid.equals(currentEventUid)) {
                            getNotificationEvent(notificationEventUid);
                        } else {
                            // Same event, or no event uid: sync transfers and report RESULT_OK so
                            // the list screen closes too.
                            App.startService("SYNC_TRANSFERS");
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<RedeemResponse> call, @NonNull Throwable t) {
                    call.cancel();
                    // On a network failure the screen stays open, so the user can press the button
                    // again.
                    Toast.makeText(NotificationDetailActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Nothing to redeem, so the button acts as close.
            finish();
        }
    }

    private void getNotificationEvent(String notificationEventUid) {
        // Hidden again in both callbacks before any other handling.
        showProgressDialog(true);
        Call<Event> call = ApiClient.getApiNoneAuthService().getEventInfo(notificationEventUid);
        call.enqueue(new Callback<Event>() {
            @Override
            public void onResponse(@NonNull Call<Event> call, @NonNull Response<Event> response) {
                showProgressDialog(false);
                Event eventInfo = response.body();
                if (response.isSuccessful() && eventInfo != null) {

                    // The new event becomes the cached current event before the welcome screen
                    // opens.
                    CachedData.setString("current_event_uid", eventInfo.uid);
                    CachedData.setEventInfo(eventInfo);

                    gotoWelcome();
                    // No result is set on this path, so the caller receives the default
                    // RESULT_CANCELED and keeps its list open.
                    finish();
                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        // A server error body replaces the generic message.
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(NotificationDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Event> call, @NonNull Throwable t) {
                showProgressDialog(false);
                call.cancel();
                Toast.makeText(NotificationDetailActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
