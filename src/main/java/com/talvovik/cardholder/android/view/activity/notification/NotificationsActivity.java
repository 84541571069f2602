/*
 * Lists notifications by fetching them from the server, inserting into the local database only
 * those whose id is not already stored, and then refilling the adapter from the database. Tapping
 * a row marks it read in memory and opens NotificationDetailActivity through a result launcher. A
 * RESULT_OK from that screen, sent after a redeem within the current event, closes this list as
 * well.
 */
package com.talvovik.cardholder.android.view.activity.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.adapter.NotificationAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsActivity extends BaseActivity {

    /**
     * Built over the same list instances held in mNotifications and mEvents, so those lists must
     * be cleared and refilled, never reassigned.
     */
    private NotificationAdapter mAdapter;
    private List<Notification> mNotifications;
    private List<Event> mEvents;
    private ActivityResultLauncher<Intent> notificationDetailLauncher;
    /* -------------------------------------------------------------------------
       Life cycle and initialization
       ------------------------------------------------------------------------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        initVariable();
        initUI();
        loadData();
    }

    private void initVariable() {
        mNotifications = new ArrayList<>();
        mEvents = new ArrayList<>();
        mAdapter = new NotificationAdapter(this, mNotifications, mEvents);

        // Registered in onCreate, as AndroidX requires result launchers to be registered before
        // the activity is started.
        notificationDetailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                finish();
            }
        });
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, v -> finish());

        ListView mListView = findViewById(R.id.lst_notification);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Notification notification = mAdapter.getItem(position);
            // Set before the object is serialized into the intent, so the detail screen receives
            // is_read true and its database write stores it.
            notification.is_read = true;
            mAdapter.notifyDataSetChanged();

            gotoNotificationDetail(notification);
        });
    }

    private void loadData() {
        showProgressDialog(true);
        Call<List<Notification>> call = ApiClient.getService().getNotifications();
        call.enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(@NonNull Call<List<Notification>> call, @NonNull Response<List<Notification>> response) {
                showProgressDialog(false);
                List<Notification> result = response.body();
                // Only a successful, non-empty response touches the database; otherwise a toast is
                // shown and the list stays as it was, empty on first load.
                if (response.isSuccessful() && result != null) {
                    syncDB(result);
                    loadDB();
                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Notification>> call, @NonNull Throwable t) {
                showProgressDialog(false);
                call.cancel();
                Toast.makeText(NotificationsActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void syncDB(List<Notification> notifications) {
        // Stored ids decide what is new; rows already present are not overwritten here, so locally
        // kept read and redeemed state survives a refresh.
        List<Integer> notificationIdList = DBManager.getInstance().getNotificationIDList();
        for (Notification notification : notifications) {
            if (!notificationIdList.contains(notification.id)) {
                // Newly inserted notifications are always stored as unread, whatever the server
                // sent.
                notification.is_read = false;
                DBManager.getInstance().addNotification(notification);
            }
        }
    }

    private void loadDB() {
        mNotifications.clear();
        mEvents.clear();
        // The adapter shows database content, so entries stored by earlier syncs appear alongside
        // new ones.
        DBManager.getInstance().getAllNotifications(mNotifications);
        DBManager.getInstance().getEvents(mEvents);
        // Needed because the adapter's lists were changed in place.
        mAdapter.notifyDataSetChanged();
    }

    private void gotoNotificationDetail(Notification notification) {
        Intent intent = new Intent(this, NotificationDetailActivity.class);
        intent.putExtra("notification", notification);
        notificationDetailLauncher.launch(intent);
    }
}
