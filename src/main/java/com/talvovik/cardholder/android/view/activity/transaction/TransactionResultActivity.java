/*
 * Shows the outcome of a transaction that is looked up by the "uid" intent extra. It displays the
 * operator name, the caller's "message" extra, the balance, promo, token count and transaction
 * number, then plays a beep and vibration through inherited helpers. Unless the "cancel" extra is
 * set, it requests fine-location permission. The first fix is then saved into the transaction as
 * coordinates, the transaction is marked unsynced, and App.startService is called. The continue
 * button closes the screen directly, with no confirmation.
 */
package com.talvovik.cardholder.android.view.activity.transaction;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.Map;

public class TransactionResultActivity extends BaseActivity {
    public static final String TAG = "TransactionResultActivity";
    private Transaction transaction;
    /**
     * Text is taken verbatim from the "message" extra. If the extra is absent it is null, which
     * TextView shows as empty.
     */
    private String message;
    private boolean isCancel;
    /**
     * Ensures only one location result is written to the transaction.
     */
    private boolean isLocationCaptured = false;

    /**
     * Held so that onDestroy can unregister it. It stays null when no updates were requested.
     */
    private LocationCallback locationCallback;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transaction_result);

        initVariable();
        // initVariable has already finished the activity when the lookup fails, so nothing further
        // runs.
        if (transaction == null) {
            return;
        }
        initUI();
        // Both sound helpers are inherited. The beep is set up before it is played, and both
        // happen only once the views are filled.
        initBeepSound();

        playBeepSoundAndVibrate();
    }

    private void initVariable() {
        String uid = getIntent().getStringExtra("uid");
        isCancel = getIntent().getBooleanExtra("cancel", false);

        transaction = DBManager.getInstance().getTransaction(uid);

        if (transaction == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        message = getIntent().getStringExtra("message");

        // Registered during onCreate, as Activity Result launchers must be registered before the
        // activity starts.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String permission = entry.getKey();
                        boolean isGranted = entry.getValue();

                        // Location capture starts only when fine location is granted. On denial
                        // the transaction is left without coordinates.
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && isGranted) {
                            getLocation();
                        }
                    }
                }
        );

        // Canceled results skip location capture entirely.
        if (!isCancel) {

            checkLocationPermission();

        }
    }

    private void initUI() {
        TextView tvOperator, tvMsg, tvBalance, tvPromo, tvToken;

        tvOperator = findViewById(R.id.txt_operator);
        tvMsg = findViewById(R.id.txt_msg);
        tvBalance = findViewById(R.id.txt_balance);
        tvPromo = findViewById(R.id.txt_promo);
        tvToken = findViewById(R.id.txt_token);

        tvOperator.setText(transaction.operator_name);
        tvMsg.setText(message);
        tvBalance.setText(StringHelper.getCurrencySmall(transaction.balance));
        tvPromo.setText(StringHelper.getCurrencyNumber(transaction.promo));
        tvToken.setText(String.valueOf(new TokenAmount(transaction.token_detail).count()));

        findViewById(R.id.btn_continue).setOnClickListener(this);

        TextView tvNo = findViewById(R.id.txt_transaction_number);
        // The transaction number fills the placeholder in the transaction_number string resource.
        tvNo.setText(String.format(getString(R.string.transaction_number), transaction.trans_number));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            finish();
        }
    }

    private void checkLocationPermission() {
        // Either starts updates immediately or defers them to the permission result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        } else {
            // Permission has already been granted
            getLocation();
        }
    }

    private void getLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Requests high accuracy at 10 s intervals, no faster than 5 s, and only after 50 m of
        // movement.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000) // Fastest interval
                .setMinUpdateDistanceMeters(50)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                if (isLocationCaptured) return;
                // Empty batches are ignored and leave the flag clear, so a later result can still
                // be used.
                if (locationResult.getLocations().isEmpty()) return;
                isLocationCaptured = true;
                Location location = locationResult.getLocations().get(0);
                Log.e(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());

                // Coordinates are written and is_synced is cleared before saving, so the stored
                // record is flagged as needing another sync.
                transaction.lat = location.getLatitude();
                transaction.lng = location.getLongitude();
                transaction.is_synced = false;
                DBManager.getInstance().updateTransaction(transaction);

                App.startService("SYNC_TRANSACTIONS_AGAIN");
                // Updates are removed right after the single capture.
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        };

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Closing the screen before the first fix also ends the updates.
        if (locationCallback != null) LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

}
