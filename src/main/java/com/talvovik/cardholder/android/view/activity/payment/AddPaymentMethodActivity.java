/*
 * Collects a card holder name and billing address, prefilled from saved billing info, then adds a
 * card through Stripe PaymentSheet using a SetupIntent created by the server. checkBillingAddress
 * validates the input and snapshots it into fields. createSetupIntent posts the cached event_id,
 * and initPaymentConfiguration picks a publishable key by test status and event country before
 * presenting the sheet with the address as shipping details. After a completed setup and a
 * confirmation dialog, the address is saved on a background thread and RESULT_OK is returned.
 */
package com.talvovik.cardholder.android.view.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.Constant;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.StripeBillingAddress;
import com.talvovik.cardholder.android.model.StripeSetupIntentResult;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;
import com.stripe.android.paymentsheet.addresselement.AddressDetails;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPaymentMethodActivity extends BaseActivity {

    /**
     * Built in onCreate, since PaymentSheet registers for an activity result and must be created
     * before the activity starts.
     */
    private PaymentSheet paymentSheet;
    private TextView txtAddressLine1, txtAddressLine2, txtCity, txtState, txtPostalCode, txtHolderName;
    private CountryCodePicker ccPicker;

    /**
     * Snapshot taken by checkBillingAddress and read later by presentPaymentSheet and
     * saveBillingAddress; holderName holds the accent-stripped name.
     */
    private String addressLine1, addressLine2, city, state, postalCode, countryCode, holderName;

    /* -------------------------------------------------------------------------
       Life cycle and initialization
       ------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_method);
        initVariable();
        initUI();
        // Runs after initUI because updateView writes into the views it looks up.
        getDefaultBillingAddress();
    }

    private void initVariable() {
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, v -> finish());

        txtHolderName = findViewById(R.id.edt_holder_name);
        txtAddressLine1 = findViewById(R.id.edt_address_line_1);
        txtAddressLine2 = findViewById(R.id.edt_address_line_2);
        txtCity = findViewById(R.id.edt_city);
        txtState = findViewById(R.id.edt_state);
        txtPostalCode = findViewById(R.id.edt_postal_code);

        ccPicker = findViewById(R.id.cc_picker);

        Button btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(v -> checkBillingAddress());
    }

    private void getDefaultBillingAddress() {
        showProgressDialog(true);
        // The blocking billing lookup runs off the main thread, and its result is posted back with
        // runOnUiThread, since views may only be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StripeBillingAddress address = ApiClient.getBillingInfo();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false);
                        // A null address leaves the fields blank; the progress dialog is hidden in
                        // both cases.
                        if (address != null) {
                            updateView(address);
                        }
                    }
                });
            }
        }).start();
    }

    private void updateView(StripeBillingAddress address) {
        // Each field is set only when the saved value is non-empty, so blank parts keep their
        // layout hints; the holder name is never prefilled.
        if (!StringHelper.isEmpty(address.line1)) {
            txtAddressLine1.setText(address.line1);
        }
        if (!StringHelper.isEmpty(address.line2)) {
            txtAddressLine2.setText(address.line2);
        }
        if (!StringHelper.isEmpty(address.city)) {
            txtCity.setText(address.city);
        }
        if (!StringHelper.isEmpty(address.state)) {
            txtState.setText(address.state);
        }
        if (!StringHelper.isEmpty(address.postal_code)) {
            txtPostalCode.setText(address.postal_code);
        }
        if (!StringHelper.isEmpty(address.country)) {
            ccPicker.setCountryForNameCode(address.country);
        }
    }

    private void checkBillingAddress() {
        String strHolderName = txtHolderName.getText().toString();
        addressLine1 = txtAddressLine1.getText().toString();
        addressLine2 = txtAddressLine2.getText().toString();
        city = txtCity.getText().toString();
        state = txtState.getText().toString();
        postalCode = txtPostalCode.getText().toString();
        countryCode = ccPicker.getSelectedCountryNameCode();

        if (StringHelper.isEmpty(strHolderName)) {
            Toast.makeText(this, getString(R.string.error_input_card_holder_name), Toast.LENGTH_SHORT).show();
        } else if (StringHelper.isEmpty(addressLine1) || StringHelper.isEmpty(city) ||
                (!countryCode.equals("PE") && StringHelper.isEmpty(postalCode))) {
            Toast.makeText(this, getString(R.string.error_fill_billing_address), Toast.LENGTH_SHORT).show();
        } else {
            // The stripped name is shown back in the field so the user sees the value that will be
            // sent to Stripe.
            holderName = StringHelper.removeAccent(strHolderName);
            txtHolderName.setText(holderName);
            createSetupIntent();
        }
    }

    private void createSetupIntent() {
        showProgressDialog(true);

        JSONObject params = new JSONObject();
        try {
            // Falls back to 0 when no event_id is cached.
            params.put("event_id", CachedData.getInt("event_id", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody postBody = RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
        Call<StripeSetupIntentResult> call = ApiClient.getService().createSetupIntent(postBody);
        call.enqueue(new Callback<StripeSetupIntentResult>() {
            @Override
            public void onResponse(@NonNull Call<StripeSetupIntentResult> call, @NonNull Response<StripeSetupIntentResult> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    StripeSetupIntentResult result = response.body();
                    initPaymentConfiguration(result.clientSecret, result.customer_id);
                } else {
                    // error
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    // A 401 asks for the expired session to be confirmed instead of showing the
                    // toast.
                    if (response.code() == 401) {
                        confirmSessionExpired();
                    } else {
                        Toast.makeText(AddPaymentMethodActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<StripeSetupIntentResult> call, @NonNull Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(AddPaymentMethodActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initPaymentConfiguration(String clientSecret, String customerId) {
        Log.e("BaseActivity", "Customer Id: " + customerId);

        // initialize payment configuration
        String eventCountryName = CachedData.getString("event_country_name", "");
        int eventId = CachedData.getInt("event_id", 0);
        // Key choice: test event and country "mexico" gives the MX test key, any other test event
        // the plain test key, a live "mexico" event the MX live key, and every other case keeps
        // the live default; the country is compared ignoring case.
        boolean isTestEvent = Constant.TEST_EVENT_IDS.contains(eventId);
        String stripeKey = "YOUR_STRIPE_LIVE_PUBLISHABLE_KEY";

        if (isTestEvent) {
            // test event
            if (eventCountryName.equalsIgnoreCase("mexico")) {
                stripeKey = "YOUR_STRIPE_MX_TEST_PUBLISHABLE_KEY";
            } else {
                stripeKey = "YOUR_STRIPE_TEST_PUBLISHABLE_KEY";
            }
        } else {
            if (eventCountryName.equalsIgnoreCase("mexico")) {
                stripeKey = "YOUR_STRIPE_MX_LIVE_PUBLISHABLE_KEY";
            }
        }

        // Must precede presenting the sheet, since PaymentSheet takes its publishable key from
        // PaymentConfiguration.
        PaymentConfiguration.init(getApplicationContext(), stripeKey);
        // present payment sheet
        presentPaymentSheet(clientSecret);
    }

    private void presentPaymentSheet(String clientSecret) {
        // Stays visible while the sheet is open and is hidden in onPaymentSheetResult.
        showProgressDialog(true);

        PaymentSheet.Address.Builder addressBuilder = new PaymentSheet.Address.Builder()
                .city(city)
                .country(countryCode)
                .line1(addressLine1);
        // Optional parts are added only when non-empty; by validation, postal code can be empty
        // only for PE.
        if (!StringHelper.isEmpty(addressLine2)) {
            addressBuilder.line2(addressLine2);
        }
        if (!StringHelper.isEmpty(state)) {
            addressBuilder.state(state);
        }
        if (!StringHelper.isEmpty(postalCode)) {
            addressBuilder.postalCode(postalCode);
        }

        // Phone number comes from the cache, an empty string if none is stored.
        String phoneNumber = CachedData.getString("phone number", "");
        AddressDetails addressDetails = new AddressDetails(holderName, addressBuilder.build(), phoneNumber, true);

        String eventName = CachedData.getString("event_name", "");
        // The cached event name is shown as the merchant name on the sheet.
        final PaymentSheet.Configuration configuration = new PaymentSheet.Configuration.Builder(eventName)
                .allowsDelayedPaymentMethods(false)
                .shippingDetails(addressDetails)
                .build();

        paymentSheet.presentWithSetupIntent(clientSecret, configuration);
    }

    private void onPaymentSheetResult(final PaymentSheetResult paymentSheetResult) {
        showProgressDialog(false);
        // Canceled and failed setups only show a toast and leave the screen open, so Add can be
        // pressed again.
        if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            Log.e("BaseActivity", "Canceled");
            Toast.makeText(this, R.string.msg_payment_method_setup_canceled, Toast.LENGTH_SHORT).show();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            PaymentSheetResult.Failed failed = (PaymentSheetResult.Failed) paymentSheetResult;
            Log.e("BaseActivity", "Got error: " + failed.getError());
            String msgError = String.format(getString(R.string.msg_payment_error), failed.getError());
            Toast.makeText(this, msgError, Toast.LENGTH_SHORT).show();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            // Card Added successfully
            DialogUtil.AlertDialog(this, getString(R.string.msg_payment_method_added), new NotifyConfirm() {
                @Override
                public void onConfirm(Object object) {
                    // Saving waits until the user confirms the success dialog.
                    saveBillingAddress();
                }
            });
        }
    }

    private void saveBillingAddress() {
        showProgressDialog(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, so it runs on this worker thread; the screen finishes
                // with RESULT_OK once it returns.
                ApiClient.saveBillingAddress(addressLine1, addressLine2, city, state, postalCode, countryCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false);
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }
        }).start();
    }
}
