/*
 * Takes a phone number, checks with the server whether it is registered, then starts verification
 * either by Firebase SMS or by a server-side WhatsApp request before opening
 * InputVerificationActivity. The "type" extra decides which check result blocks the flow:
 * "register" needs an unregistered number and "reset_password" a registered one. The SMS path
 * caches the Firebase verification id and forwards the resend token, while the WhatsApp path
 * forwards a null token. When the verification screen returns RESULT_OK, this activity also
 * finishes with RESULT_OK, passing success back to its own caller.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendVerificationActivity extends BaseActivity {

    public static final String TAG = "SendVerification";

    private FirebaseAuth mAuth;

    private CountryCodePicker ccPicker;
    private EditText edtPhone;

    private String phoneNumber;
    /**
     * Only "register" and "reset_password" are acted on here; the value is forwarded unchanged to
     * the verification screen.
     */
    private String type;
    private ActivityResultLauncher<Intent> intentFinishResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_verification);

        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        type = getIntent().getStringExtra("type");

        mAuth = FirebaseAuth.getInstance();
        // Registered during onCreate, as the AndroidX result API requires registration before the
        // activity is started.
        intentFinishResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other result code, such as the user backing out, keeps this screen open
                    // for another attempt.
                    if (result.getResultCode() == RESULT_OK) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                });
    }

    private void initUI() {

        setActionBar(findViewById(R.id.toolbar), false, true, view -> finish());

        ccPicker = findViewById(R.id.cc_picker);
        edtPhone = findViewById(R.id.edt_phone_number);
        // Clears the digits whenever the country changes, so a number typed for the previous
        // country code is not kept.
        ccPicker.setOnCountryChangeListener(() -> { edtPhone.setText(""); });
        // Links the field so the picker can validate it and build the full international number
        // from it.
        ccPicker.registerCarrierNumberEditText(edtPhone);

        if (!StringHelper.isEmpty(phoneNumber)) {
            ccPicker.setFullNumber(phoneNumber);
        }

        Button btnSendWhatsapp = findViewById(R.id.btn_send_whatsapp);
        Button btnSendSms = findViewById(R.id.btn_send_sms);

        btnSendWhatsapp.setOnClickListener(this);
        btnSendSms.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_send_whatsapp) {
            checkValidation(true);
        }
        else if (id == R.id.btn_send_sms) {
            checkValidation(false);
        }
    }

    private void checkValidation(boolean isWhatsapp) {
        DeviceUtil.closeKeyboard(this);
        if (!ccPicker.isValidFullNumber()) {
            Toast.makeText(this, getString(R.string.error_invalid_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }

        phoneNumber = ccPicker.getFullNumber();
        if (StringHelper.isEmpty(phoneNumber)) {
            Toast.makeText(this, getString(R.string.error_invalid_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }
        // Strips every non-digit, e.g. "+1 (555) 010-0199" becomes "15550100199"; the plus sign is
        // removed too, so the next check always adds it back, giving "+15550100199".
        phoneNumber = phoneNumber.replaceAll("[\\D]", "");
        if (!phoneNumber.contains("+")) {
            phoneNumber = "+" + phoneNumber;
        }

        // From here the number is in the "+digits" form used by the existence check, Firebase and
        // the verification screen.
        checkPhoneExists(isWhatsapp);
    }

    private void checkPhoneExists(boolean isWhatsapp) {
        // Returns before the progress dialog is shown, so nothing needs hiding on this early exit.
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog(true);

        Call<Boolean> call = ApiClient.getApiNoneAuthService().checkPhoneExist(phoneNumber);
        call.enqueue(new Callback<Boolean>() {

            @Override
            public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {

                showProgressDialog(false);


                // A successful response with a null body falls to the else branch, where errorBody
                // is also null, so the generic message is shown.
                if (response.isSuccessful() && response.body() != null) {
                    Boolean isExist = response.body();

                    // For any other type value neither check blocks, and verification starts
                    // whatever the server answered.
                    if (type.equals("register") && isExist) {
                        Toast.makeText(SendVerificationActivity.this, R.string.error_phone_number_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (type.equals("reset_password") && !isExist) {
                        Toast.makeText(SendVerificationActivity.this, R.string.error_phone_number_no_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }


                    if (isWhatsapp) {
                        sendWhatsappVerificationCode();
                    }
                    else {
                        sendSMSVerificationCode();
                    }
                }
                else {
                    String strErrorMessage = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        strErrorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(SendVerificationActivity.this, strErrorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                call.cancel();
                showProgressDialog(false);

                String strErrorMessage = getString(R.string.something_went_wrong);
                Toast.makeText(SendVerificationActivity.this, strErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendSMSVerificationCode() {
        showProgressDialog(true);

        // Makes the Firebase SMS text use the device's app language.
        mAuth.useAppLanguage();
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(mAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(120L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
                        // Only hides the dialog; the credential is not used and no screen is
                        // opened on this path.
                        showProgressDialog(false);
                    }

                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        showProgressDialog(false);
                        e.printStackTrace();

                        Toast.makeText(SendVerificationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        showProgressDialog(false);

                        Log.e(TAG, verificationId);
                        // The verification id is kept in CachedData under this key, while the
                        // resend token travels in the intent.
                        CachedData.setString("firebase_verification_id", verificationId);

                        gotoInputVerification("sms", token);
                    }

                    @Override
                    public void onCodeAutoRetrievalTimeOut(@NonNull String verificationId) {
                        Log.e(TAG, verificationId);
                        showProgressDialog(false);
                    }
                })
                .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    private void sendWhatsappVerificationCode() {
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("phone", phoneNumber);
        } catch (Exception e) {
            showProgressDialog(false);
            e.printStackTrace();
        }

        showProgressDialog(true);

        // The body is {"phone": "+digits"}, the same normalised number used by the existence
        // check.
        RequestBody body = RequestBody.create(json.toString(), ApiClient.MEDIA_TYPE);
        Call<Boolean> call = ApiClient.getApiNoneAuthService().startWhatsappVerification(body);
        call.enqueue(new Callback<Boolean>() {

            @Override
            public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {

                showProgressDialog(false);

                // Requires the body to be true; a successful false or null body shows the generic
                // message, since errorBody is null for successful responses.
                if (response.isSuccessful() && response.body() != null && response.body()) {
                    gotoInputVerification("whatsapp", null);
                }
                else {
                    String strErrorMessage = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        strErrorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(SendVerificationActivity.this, strErrorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                call.cancel();
                showProgressDialog(false);

                String strErrorMessage = getString(R.string.something_went_wrong);
                Toast.makeText(SendVerificationActivity.this, strErrorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The token is null for WhatsApp; launching through the launcher is what lets a RESULT_OK from
     * the next screen finish this one too.
     */
    private void gotoInputVerification(String verificationMethod, PhoneAuthProvider.ForceResendingToken token) {
        Intent intent = new Intent(this, InputVerificationActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("token", token);
        intent.putExtra("verificationMethod", verificationMethod);
        intent.putExtra("type", type);
        intentFinishResultLauncher.launch(intent);
    }
}
