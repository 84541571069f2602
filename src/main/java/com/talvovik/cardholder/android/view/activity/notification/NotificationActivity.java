/*
 * Shows the notifications of the cached event in a list. loadData fetches them from the server,
 * syncDB stores only those whose id is not yet in the local database, and loadDB rebuilds the list
 * from the database so that stored read flags are what is shown. Tapping a row marks it read in
 * the list and opens its detail screen.
 */
package com.talvovik.cardholder.android.view.activity.notification;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.adapter.NotificationAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends BaseActivity {
    private ListView lstNotification;
    private ArrayList<Notification> arrNotification;
    private NotificationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        initVariable();
        initUI();
        loadData();
    }

    private void initVariable(){
        arrNotification = new ArrayList<>();
        // The adapter is given arrNotification, and loadDB refills that same list object in place
        // instead of assigning a new one.
        mAdapter = new NotificationAdapter(this, arrNotification, new ArrayList<>());
    }

    private void initUI(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        lstNotification = findViewById(R.id.lst_notification);
        lstNotification.setAdapter(mAdapter);
        lstNotification.setOnItemClickListener((parent, view, position, id) -> {
            Notification notification = mAdapter.getItem(position);
            // Sets is_read on the item before redrawing, so the row shows as read as soon as it is
            // tapped.
            notification.is_read = true;
            mAdapter.notifyDataSetChanged();
            gotoNotificationDetail(notification);
        });
    }

    private void loadData(){
        int event_id = CachedData.getInt("event_id", 0);
        // An event id of 0 means none is cached; the request is skipped and the list stays empty.
        if(event_id == 0) return;
        showProgressDialog(true);
        ApiClient.getService().getEventNotifications(event_id).enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(@NonNull Call<List<Notification>> call, @NonNull Response<List<Notification>> response) {
                showProgressDialog(false);
                List<Notification> list = response.body();
                if (response.isSuccessful() && list != null) {
                    // The sync must run before loadDB so that new notifications are already in the
                    // database when the list is rebuilt from it.
                    syncDB(list);
                    loadDB();
                } else {
                    String statusMessage = getString(R.string.something_went_wrong);
                    if(response.errorBody() != null){
                        statusMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(NotificationActivity.this, statusMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Notification>> call, @NonNull Throwable t) {
                showProgressDialog(false);
                call.cancel();
                Toast.makeText(NotificationActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void syncDB(List<Notification> list){
        // Ids that are already stored; a notification with one of these ids is neither inserted
        // again nor has its read flag reset.
        List<Integer> arrId = DBManager.getInstance().getNotificationIDList();
        for(Notification notification_item : list){
            // Only ids not yet stored are inserted, each marked unread: with stored ids 1 and 2
            // and a response of 1, 2, 3, only 3 is added.
            if(!arrId.contains(new Integer(notification_item.id))){
                notification_item.is_read = false;
                DBManager.getInstance().addNotification(notification_item);
            }
        }
    }

    private void loadDB(){
        // Cleared first because getAllNotifications is handed this list to fill.
        arrNotification.clear();
        DBManager.getInstance().getAllNotifications(arrNotification);
        mAdapter.notifyDataSetChanged();
    }

    private void gotoNotificationDetail(Notification notification){
        Intent intent = new Intent(this, NotificationDetailActivity.class);
        // Notification is passed as an Intent extra, so it must be Serializable or Parcelable.
        intent.putExtra("notification", notification);
        startActivity(intent);
    }
}
