/*
 * Lets the user join an event by typing a code, picking a previously stored event, or scanning a
 * QR code. Typed codes and picked events both go to the unauthenticated API and share one
 * callback. On success that callback caches the event's uid and info, opens the welcome screen and
 * closes this one. Scanned codes take a different path: the scanned text is treated as a URI and
 * handed to whatever app handles ACTION_VIEW. The stored list is read once from the local database
 * in onCreate, and the spinner shown before each request is dismissed in both callback branches.
 */
package com.talvovik.cardholder.android.view.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.view.RecyclerViewItemClickListener;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.adapter.EventAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectEventActivity extends BaseActivity {
    private List<Event> mEvents;
    private EventAdapter mAdapter;
    /**
     * From the "isBack" extra; it decides the toolbar icon and whether the toolbar's navigation
     * tap closes the screen.
     */
    private boolean isBack;
    private EditText edtEventCode;
    private ActivityResultLauncher<Intent> scanBarcodeResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_event);

        initVariable();
        initUI();
    }

    private void initVariable() {
        isBack = getIntent().getBooleanExtra("isBack", false);
        mEvents = new ArrayList<>();
        // Fills mEvents in place; the adapter below wraps that same list.
        DBManager.getInstance().getEvents(mEvents);
        mAdapter = new EventAdapter(this, mEvents);

        // Registered during onCreate, before the activity starts, as the Activity Result API
        // requires.
        scanBarcodeResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) {
                            String code = data.getStringExtra("code");
                            try {
                                // The scanned text is opened as a link rather than sent to the
                                // API; a null code or a URI no app can handle lands in the catch
                                // and shows a toast.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(code));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    private void initUI() {
        // When isBack is true the arrow is replaced by the dark home icon and a tap finishes the
        // screen; when isBack is false the arrow stays but a tap does nothing.
        setActionBar(findViewById(R.id.toolbar), !isBack, true, confirm -> {
            if (isBack)
                finish();
        });

        edtEventCode = findViewById(R.id.edt_event_code);
        findViewById(R.id.btn_continue).setOnClickListener(this);
        findViewById(R.id.btn_scan_qr).setOnClickListener(this);

        LinearLayout layoutPastOperations = findViewById(R.id.layout_past_operations);
        // The past-events section is hidden when the database returned no events.
        layoutPastOperations.setVisibility(mEvents.isEmpty() ? View.GONE : View.VISIBLE);

        RecyclerView rvOperations = findViewById(R.id.rv_operations);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvOperations.setLayoutManager(llm);
        rvOperations.setAdapter(mAdapter);

        rvOperations.addOnItemTouchListener(new RecyclerViewItemClickListener(this, new RecyclerViewItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the touch listener and indexes the adapter's list. A
                // picked event is looked up by its uid, whereas a typed code is looked up by
                // nickname.
                Event event = mAdapter.getItem(position);
                showProgressDialog(true);
                ApiClient.getApiNoneAuthService().getEventInfo(event.uid).enqueue(eventCallback());
            }
        }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            checkEventCode();
        }

        if (v.getId() == R.id.btn_scan_qr) {
            String message = getString(R.string.msg_scan_operation_qr);
            scanBarcode(scanBarcodeResultLauncher, message);
        }
    }

    /**
     * Empty input shows a toast and sends nothing; otherwise the text is sent unchanged as a
     * nickname.
     */
    private void checkEventCode() {
        String eventCode = edtEventCode.getText().toString();
        if (StringHelper.isEmpty(eventCode)) {
            Toast.makeText(this, R.string.msg_input_operation_code, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog(true);

        ApiClient.getApiNoneAuthService().getEventInfoByNickname(eventCode).enqueue(eventCallback());
    }

    /**
     * Builds a new callback for each request; both branches dismiss the spinner first.
     */
    private Callback<Event> eventCallback() {
        return new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                showProgressDialog(false);
                Event eventInfo = response.body();
                // Success needs both a 2xx status and a parsed body; otherwise the server's error
                // text is preferred over the generic message.
                if (response.isSuccessful() && eventInfo != null) {
                    // EventWelcomeActivity reads this uid to choose the launcher icon.
                    CachedData.setString("current_event_uid", eventInfo.uid);
                    CachedData.setEventInfo(eventInfo);

                    gotoWelcome();
                    finish();
                } else {
                    String msg = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null)
                        msg = ApiClient.getError(response.errorBody());
                    Toast.makeText(ConnectEventActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                // Covers network or parsing failures, which get the generic message only.
                showProgressDialog(false);
                call.cancel();
                Toast.makeText(ConnectEventActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
