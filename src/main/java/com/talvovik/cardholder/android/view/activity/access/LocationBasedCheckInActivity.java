/*
 * Lets the holder check in or out of an access area by proving they are near it. onCreate reads
 * the FastPassCode extra, fills the screen, then asks for fine-location permission. Once
 * permission is granted, getLocation registers this activity for network and GPS updates, and
 * onLocationChanged keeps the latest fix in mLocation. A button tap runs checkIn, which needs a
 * fix, a distance of at most 50 from the code's coordinates and a network connection before it
 * posts the event through ApiClient. onDestroy unregisters the updates.
 */
package com.talvovik.cardholder.android.view.activity.access;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.FastPassCode;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationBasedCheckInActivity extends BaseActivity implements LocationListener {
    public static final String TAG = "LocationBasedCheckInActivity";
    /**
     * Read from the "fastPassCode" extra; supplies the target coordinates and the device, area and
     * color values sent with each check-in or check-out.
     */
    private FastPassCode fastPassCode;
    /**
     * Shows the latest fix as "lat, lng".
     */
    private TextView txtYourLocation;

    /**
     * Null until the first location update arrives, and checkIn refuses to send while it is null;
     * each update replaces it, so the most recent fix from either provider wins.
     */
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_based_check_in);
        initVariable();
        // initVariable calls finish() when the extra is missing; stopping here keeps initUI from
        // dereferencing a null fastPassCode.
        if (isFinishing()) return;
        initUI();
        // The beep prepared here is played after a successful check-in or check-out.
        initBeepSound();
        // Runs last so location updates start only after the text view they write to has been
        // found.
        checkLocationPermission();
    }

    private void initVariable() {
        // A missing entry yields null, which is handled just below.
        fastPassCode = (FastPassCode) getIntent().getExtras().get("fastPassCode");
        if (fastPassCode == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    private void initUI() {
        // The toolbar's navigation action simply closes the screen.
        setActionBar(findViewById(R.id.toolbar), false, true, new NotifyConfirm() {
            @Override
            public void onConfirm(Object obj) {
                finish();
            }
        });
        TextView txtAreaName = findViewById(R.id.txt_area_name);
        TextView txtDeviceName = findViewById(R.id.txt_device_name);
        txtYourLocation = findViewById(R.id.txt_your_location);
        txtAreaName.setText(StringHelper.getNullableString(fastPassCode.area_name));
        txtDeviceName.setText(StringHelper.getNullableString(fastPassCode.operator_name));
        Button btnCheckIn = findViewById(R.id.btn_check_in);
        Button btnCheckOut = findViewById(R.id.btn_check_out);
        Button btnClose = findViewById(R.id.btn_close);
        // The activity itself is the click listener for all three buttons; onClick routes by view
        // id.
        btnCheckIn.setOnClickListener(this);
        btnCheckOut.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 1001 is the request code that onRequestPermissionsResult matches to recognise this
            // request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
        } else {
            getLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when exactly one result came back and it is PERMISSION_GRANTED;
        // an empty result array counts as denied.
        boolean isAllGranted = grantResults.length == 1 &&
                grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED;

        if (requestCode == 1001) {
            if (isAllGranted) {
                getLocation();
            } else {
                // When the system still wants a rationale, the permission is requested again;
                // otherwise only a toast is shown and location is not requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    checkLocationPermission();
                } else {
                    Toast.makeText(this, R.string.location_permission_required, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void getLocation() {
        // Either fine or coarse permission is enough to continue; with neither, nothing is
        // registered.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off, no updates are registered; confirming the dialog opens the
        // system location settings.
        if (!isGPSEnabled && !isNetworkEnabled) {
            DialogUtil.AlertDialog(this, getString(R.string.location_disabled), new NotifyConfirm() {
                @Override
                public void onConfirm(Object obj) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        } else {
            // Minimum time 0 and minimum distance 50 meters: both network and GPS deliver a new
            // fix to onLocationChanged whenever the device has moved at least 50 meters.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 50, this);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 50, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_check_in) {
            checkIn(true);
        } else if (v.getId() == R.id.btn_check_out) {
            checkIn(false);
        } else if (v.getId() == R.id.btn_close) {
            finish();
        }
    }

    private void checkIn(boolean isCheckIn) {
        // No fix yet, for example right after opening the screen before any provider has reported.
        if (mLocation == null) {
            Toast.makeText(this, R.string.error_checkin, Toast.LENGTH_SHORT).show();
            return;
        }

        // Rejects the attempt when DeviceUtil reports more than 50 between the code's lat/lng and
        // the current fix; a distance of 49 or exactly 50 passes, 51 is refused.
        if (DeviceUtil.getDistanceMeters(fastPassCode.lat, fastPassCode.lng, mLocation.getLatitude(), mLocation.getLongitude()) > 50) {
            Toast.makeText(this, R.string.location_distance_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("event_id", CachedData.getInt("event_id", 0));
            body.put("nfc_id", DeviceUtil.getEventDChipId());
            // The server receives the literal strings "CHECK IN" or "CHECK OUT".
            body.put("type", isCheckIn ? "CHECK IN" : "CHECK OUT");
            body.put("dev_mac", fastPassCode.dev_mac);
            body.put("dev_name", fastPassCode.operator_name);
            body.put("area_name", fastPassCode.area_name);
            // Only the first entry of access_colors is sent.
            body.put("color", fastPassCode.access_colors[0]);
            body.put("lat", mLocation.getLatitude());
            body.put("lng", mLocation.getLongitude());
        } catch (Exception e) {
            showProgressDialog(false);
            e.printStackTrace();
        }

        showProgressDialog(true);
        // The JSON object is sent as a string body with ApiClient's media type.
        RequestBody requestBody = RequestBody.create(body.toString(), ApiClient.MEDIA_TYPE);
        Call<Void> call = ApiClient.getService().checkIn(requestBody);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                showProgressDialog(false);
                if (!response.isSuccessful()) {
                    String message = getString(R.string.something_went_wrong);
                    // When the response carries an error body, the server's own error text
                    // replaces the generic message.
                    if (response.errorBody() != null)
                        message = ApiClient.getError(response.errorBody());
                    Toast.makeText(LocationBasedCheckInActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Success path: beep and vibrate, then show a dialog whose confirmation closes the
                // screen.
                playBeepSoundAndVibrate();
                String msg = isCheckIn ? getString(R.string.checkin_succeeded) : getString(R.string.checkout_succeeded);
                DialogUtil.AlertDialog(LocationBasedCheckInActivity.this, msg, new NotifyConfirm() {
                    @Override
                    public void onConfirm(Object obj) {
                        LocationBasedCheckInActivity.this.finish();
                    }
                });
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgressDialog(false);
                call.cancel();
                Toast.makeText(LocationBasedCheckInActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The updates registered in getLocation end with the screen.
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the fix for checkIn and shows its coordinates, for example "52.52, 13.405".
        this.mLocation = location;
        txtYourLocation.setText(location.getLatitude() + ", " + location.getLongitude());
    }
}
