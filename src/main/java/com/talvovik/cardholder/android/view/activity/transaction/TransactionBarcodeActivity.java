/*
 * Shows a transaction, looked up by the "uid" intent extra, as a QR code together with a status
 * message, balance, promo and token count. Unless the "cancel" extra is set, it asks for
 * fine-location permission. The first location fix is then written into the transaction, which is
 * marked unsynced, saved, and followed by a call to App.startService. Leaving the screen, whether
 * by back or by the continue button, goes through a confirmation dialog. onCreate relies on
 * initVariable having loaded the transaction before initUI and generateQRCode read it.
 */
package com.talvovik.cardholder.android.view.activity.transaction;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.google.zxing.WriterException;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.Map;

public class TransactionBarcodeActivity extends BaseActivity {
    public static final String TAG = "TransactionBarcodeActivity";
    private Transaction transaction;
    private ImageView imgQRCode;
    /**
     * Set from the "cancel" extra. It selects the canceled wording and skips location capture.
     */
    private boolean isCancel;
    /**
     * Guards against handling more than one location result. Results can still arrive after the
     * first is used, until removal takes effect.
     */
    private boolean isLocationCaptured = false;
    /**
     * Kept as a field so that onDestroy can unregister it. It stays null if getLocation never ran.
     */
    private LocationCallback locationCallback;

    private ActivityResultLauncher<String[]> requestPermissionLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transaction_barcode);

        initVariable();
        // When the lookup fails, initVariable has already called finish, so the views are not
        // touched.
        if (transaction == null) {
            return;
        }
        initUI();

        generateQRCode();
    }

    private void initVariable() {
        String uid = getIntent().getStringExtra("uid");
        isCancel = getIntent().getBooleanExtra("cancel", false);

        // A null uid or an unknown uid both end in the toast-and-finish path below.
        transaction = DBManager.getInstance().getTransaction(uid);

        if (transaction == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The launcher is registered in onCreate because Activity Result launchers must be
        // registered before the activity is started. The launcher is created only when a
        // transaction exists.
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                        String permission = entry.getKey();
                        boolean isGranted = entry.getValue();

                        // Only a granted fine-location entry starts location updates. If
                        // permission is denied, the transaction simply keeps no coordinates.
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && isGranted) {
                            getLocation();
                        }
                    }
                }
        );

        if (!isCancel) {

            checkLocationPermission();

        }
    }

    private void initUI() {
        TextView tvMsg, tvBalance, tvPromo, tvToken;

        // With cancel set, the message is: canceled reload for balance, canceled sale for sale or
        // tip, and the generic confirm text otherwise. Without cancel, it picks refund, pay (sale
        // or tip), transfer or deposit, with the generic text as fallback. For example, a tip that
        // is not canceled shows msg_confirm_pay.
        tvMsg = findViewById(R.id.txt_msg);
        tvBalance = findViewById(R.id.txt_balance);
        tvPromo = findViewById(R.id.txt_promo);
        tvToken = findViewById(R.id.txt_token);

        // Transaction types: 1 reload, 2/3 sale, 4 refund, 5 transfer, 6 deposit
        tvMsg.setText(isCancel ? transaction.type == Transaction.TYPE_BALANCE ? getString(R.string.msg_canceled_reload) : (transaction.type == Transaction.TYPE_SALE || transaction.type == Transaction.TYPE_TIP ? getString(R.string.msg_canceled_sale) : getString(R.string.msg_confirm_transaction)) : (transaction.type == Transaction.TYPE_REFUND ? getString(R.string.msg_confirm_refund) : (transaction.type == Transaction.TYPE_SALE || transaction.type == Transaction.TYPE_TIP ? getString(R.string.msg_confirm_pay) : (transaction.type == Transaction.TYPE_TRANSFER ? getString(R.string.msg_confirm_transfer) : (transaction.type == Transaction.TYPE_DEPOSIT ? getString(R.string.deposit) : getString(R.string.msg_confirm_transaction))))));
        tvBalance.setText(StringHelper.getCurrencySmall(transaction.balance));
        tvPromo.setText(StringHelper.getCurrencyNumber(transaction.promo));
        // Displays the count() of a TokenAmount built from token_detail.
        tvToken.setText(String.valueOf(new TokenAmount(transaction.token_detail).count()));

        // Must be assigned before generateQRCode runs, since that method sets the bitmap on it.
        imgQRCode = findViewById(R.id.img_qr_code);

        findViewById(R.id.btn_continue).setOnClickListener(this);
        imgQRCode.setOnClickListener(this);
    }

    private void generateQRCode() {
        // The same string is built again when the image is tapped, so the enlarged dialog shows
        // identical content.
        String qr = QRUtil.getTransactionQR(transaction);
        if (StringHelper.isEmpty(qr)) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }

        try {
            Bitmap bitmap = ImageUtil.generateQRCode(qr);
            imgQRCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected boolean onBackButtonPressed() {
        // The screen finishes only from the dialog's confirm callback, so dismissing the dialog
        // keeps the QR on screen.
        confirmToClose();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            confirmToClose();
        } else if (v.getId() == R.id.img_qr_code) {
            // The dialog's result callback is left empty, so closing it has no effect on this
            // screen.
            DialogUtil.QRCodeDialog(this, QRUtil.getTransactionQR(transaction), data -> {

            });
        }
    }

    private void confirmToClose() {
        DialogUtil.ConfirmDialog(this, getString(R.string.msg_confirm_transaction_qr), obj -> {
            finish();
        }, true);
    }

    private void checkLocationPermission() {
        // If permission is already held, updates start at once. Otherwise the launcher's callback
        // starts them after the user grants it.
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

        // High-accuracy updates every 10 s, at most every 5 s, and only after 50 m of movement.
        // Only the first usable result is kept.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000) // Fastest interval
                .setMinUpdateDistanceMeters(50)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                if (isLocationCaptured) return;
                // An empty batch is skipped without setting the flag, so a later batch can still
                // provide the fix.
                if (locationResult.getLocations().isEmpty()) return;
                isLocationCaptured = true;
                Location location = locationResult.getLocations().get(0);
                Log.e(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());

                // The first location of the batch is copied into the transaction. is_synced is
                // reset so the record counts as changed since its last sync.
                transaction.lat = location.getLatitude();
                transaction.lng = location.getLongitude();
                transaction.is_synced = false;
                DBManager.getInstance().updateTransaction(transaction);

                App.startService("SYNC_TRANSACTIONS_AGAIN");
                // Updates stop after the first capture, so the device is not polled for the rest
                // of the screen's life.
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
