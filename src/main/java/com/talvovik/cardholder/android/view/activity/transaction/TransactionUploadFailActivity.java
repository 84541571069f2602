/*
 * Shows a stored transaction as a QR code after it failed to upload, and tries the upload again in
 * the background, moving to TransactionUploadSuccessActivity if the server accepts it. The
 * transaction is read from DBManager using the "uid" intent extra. At the same time the screen
 * asks for fine-location permission. On the first location fix it writes the coordinates into the
 * stored transaction, marks it unsynced and starts a sync service. Both the back button and the
 * continue button go through a confirm dialog before the screen closes.
 */
package com.talvovik.cardholder.android.view.activity.transaction;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.zxing.WriterException;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionUploadFailActivity extends BaseActivity {

    public static final String TAG = "TransactionUploadFailActivity";

    private ImageView imgQRCode;
    private Transaction transaction;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private LocationCallback locationCallback;
    /**
     * Starts false and is set once the first non-empty location result has been handled; later
     * callbacks see it and do nothing.
     */
    private boolean isLocationCaptured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_upload_fail);
        // initVariable has to run first because it loads the transaction and registers the
        // permission launcher. Registering inside onCreate keeps it ahead of the STARTED state,
        // which the activity-result API requires. If the lookup fails, the screen is already
        // finishing and the rest of the setup is skipped.
        initVariable();
        if (transaction == null) return;
        initUI();
        uploadTransaction();
        generateQRCode();
    }

    private void initVariable(){
        String uid = getIntent().getStringExtra("uid");
        transaction = DBManager.getInstance().getTransaction(uid);
        if(transaction == null){
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Location is only fetched when ACCESS_FINE_LOCATION comes back granted. If it is denied,
        // nothing happens, and the transaction keeps whatever lat/lng it already had.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                (permissions) -> {
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String permission = entry.getKey();
                        boolean isGranted = entry.getValue();

                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && isGranted) {
                            getLocation();
                        }
                    }
                });

        // This can call getLocation before initUI runs. That is fine, because the location path
        // touches only the transaction and the database, not any views.
        checkLocationPermission();
    }

    private void initUI(){
        imgQRCode = findViewById(R.id.img_qr_code);
        Button btnContinue = findViewById(R.id.btn_continue);

        btnContinue.setOnClickListener(this);
        imgQRCode.setOnClickListener(this);
    }

    private void generateQRCode(){
        String qr_string = QRUtil.getTransactionQR(transaction);
        // An empty QR payload shows the error toast and finishes the screen. A WriterException
        // from the encoder below is handled the same way.
        if(StringHelper.isEmpty(qr_string)){
            Toast.makeText(TransactionUploadFailActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }

        Bitmap bitmap;
        try {
            bitmap = ImageUtil.generateQRCode(qr_string);
            imgQRCode.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void uploadTransaction(){
        // When the device is offline, no upload is attempted. The screen still shows the QR code.
        if(!DeviceUtil.isOnline(this)) return;

        ArrayList<Transaction> arrayList = new ArrayList<>();
        arrayList.add(transaction);
        // A cached value of 0 (the default) means there is no logged-in user, so "user_id" is left
        // out of the payload. It is only sent when it is positive.
        int user_id = CachedData.getInt("user_id", 0);

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonData = new JSONObject();
        try{
            jsonData.put("uid", transaction.uid);
            jsonData.put("event_id", transaction.event_id);
            jsonData.put("dchip_id", transaction.nfc_id);
            jsonData.put("transaction_number", transaction.trans_number);
            jsonData.put("type", transaction.type);
            jsonData.put("balance", transaction.balance);
            jsonData.put("promo", transaction.promo);
            jsonData.put("token_detail", transaction.token_detail);
            if(user_id > 0)
                jsonData.put("user_id", user_id);
            // Coordinates are sent only when both are nonzero. For example, lat 0.0 with lng 10.5
            // leaves out both keys.
            if(transaction.lat != 0 && transaction.lng != 0){
                jsonData.put("lat", transaction.lat);
                jsonData.put("lng", transaction.lng);
            }
            jsonData.put("operator_name", transaction.operator_name);
            jsonData.put("operator_dev_mac", transaction.dev_mac);
            jsonData.put("status", transaction.status);
            jsonData.put("created_time", transaction.created_time);

            jsonArray.put(jsonData);

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // The network calls run on a worker thread so they don't block the UI thread.
        Thread thread = new Thread(() -> {
            retryUploadTransactions(arrayList, jsonArray, 3);
        });
        thread.start();
    }

    /**
     * Calls syncBulkTransactions at most remainingAttempts times, counting down by recursion.
     * Status 2 opens the success screen, status 0 tries again, and status 1 or any other value
     * stops. With 3 attempts, the results 0, 0, 2 mean the third call opens the success screen.
     * The results 0, 0, 0 end with no change on screen.
     */
    private void retryUploadTransactions(List<Transaction> arrayList, JSONArray jsonArray, int remainingAttempts) {
        if (remainingAttempts < 1) {
            return;
        }

        int status = ApiClient.syncBulkTransactions(arrayList, jsonArray);

        if (status == 2) {
            gotoTransactionUploadSuccess();
        } else if (status == 1) {
            // no retry for this result
        } else if (status == 0) {
            retryUploadTransactions(arrayList, jsonArray, remainingAttempts - 1);
        }
    }

    /**
     * Passes the same uid forward so the success screen loads the same record. It then finishes
     * this screen so that back does not return here.
     */
    private void gotoTransactionUploadSuccess(){
        Intent intent = new Intent(this, TransactionUploadSuccessActivity.class);
        intent.putExtra("uid", transaction.uid);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean onBackButtonPressed() {
        confirmToClose();
        return true;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_continue){
            confirmToClose();
        }
        else if(view.getId() == R.id.img_qr_code){
            // Rebuilds the QR payload from the current transaction, which may by now hold
            // coordinates. The dialog's result is ignored.
            DialogUtil.QRCodeDialog(this, QRUtil.getTransactionQR(transaction), result -> {});
        }
    }

    private void confirmToClose(){
        // finish runs whenever the dialog calls back, whatever value isConfirmed holds.
        DialogUtil.ConfirmDialog(this, getString(R.string.msg_confirm_transaction_qr), isConfirmed -> {
            finish();
        }, true);
    }

    private void checkLocationPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            getLocation();
        }
    }

    private void getLocation(){
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Asks for high-accuracy updates about every 10 s, no faster than every 5 s, and only
        // after moving at least 50 m. Only the first fix is used.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L)
                .setMinUpdateIntervalMillis(5000L)
                .setMinUpdateDistanceMeters(50.0F)
                .build();

        // The callback is kept in a field so that both the handler itself and onDestroy can remove
        // it.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Updates may already be queued when removal is requested, so this flag makes sure
                // the database write and the service start happen once.
                if (isLocationCaptured) {
                    return;
                }

                if (!locationResult.getLocations().isEmpty()) {
                    isLocationCaptured = true;
                    Location location = locationResult.getLocations().get(0);
                    Log.e(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());

                    transaction.lat = location.getLatitude();
                    transaction.lng = location.getLongitude();
                    // Clearing is_synced and then starting the service with
                    // "SYNC_TRANSACTIONS_AGAIN" lets the stored record, now with coordinates, be
                    // sent again outside this screen.
                    transaction.is_synced = false;
                    DBManager.getInstance().updateTransaction(transaction);
                    App.startService("SYNC_TRANSACTIONS_AGAIN");
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }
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
