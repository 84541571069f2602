/*
 * Signs a user in with a phone number taken from the launching intent and a password typed here,
 * then returns RESULT_OK to whoever started it. A Continue tap runs checkValidation, which rejects
 * an empty password before loginUser posts the phone and password as JSON. A successful reply is
 * cached and handed to checkCustomFields. That method checks an event connection on a worker
 * thread and then either opens CustomFieldsActivity through the launcher or calls goBack at once,
 * and the launcher's callback also ends in goBack. The forgot-password button starts the
 * verification flow in reset mode without closing this screen.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.User;
import com.talvovik.cardholder.android.model.UserResponse;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPasswordActivity extends BaseActivity {
    public static final String TAG = "LoginPasswordActivity";
    private EditText edtPassword;
    private String phoneNumber;
    private String password;
    private ActivityResultLauncher<Intent> customFieldResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password);
        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        password = "";
        // Registration happens here, during onCreate, because the Activity Result API accepts
        // launchers only before the activity is started. The callback ignores the returned result
        // code, so leaving the custom-fields screen in any way still ends in goBack.
        customFieldResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    goBack();
                });
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, view -> finish());

        edtPassword = findViewById(R.id.edt_password);

        Button btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(this);

        Button btnForgot = findViewById(R.id.btn_forgot_password);
        btnForgot.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btn_continue) {
            checkValidation();
        } else if (id == R.id.btn_forgot_password) {
            gotoSendVerification();
        }
    }

    /**
     * The phone number goes along with type "reset_password". Because startActivity is used
     * instead of the launcher, this screen stays on the stack and receives no result back.
     */
    private void gotoSendVerification() {
        Intent intent = new Intent(this, SendVerificationActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("type", "reset_password");
        startActivity(intent);
    }

    private void checkValidation() {
        DeviceUtil.closeKeyboard(this);
        // The password is stored in the field at tap time so that loginUser, which takes no
        // arguments, can put it in the request.
        password = edtPassword.getText().toString();
        if(StringHelper.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT).show();
            return;
        }
        loginUser();
    }

    private void loginUser() {
        // An offline device gets a toast and no request is made. The progress dialog has not been
        // shown yet, so there is nothing to hide.
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog(true);
        // JSONObject.put declares the checked JSONException, which is why building the body sits
        // inside the try. On any exception the dialog is hidden and nothing is sent.
        try {
            JSONObject parmJson = new JSONObject();
            parmJson.put("phone", phoneNumber);
            parmJson.put("password", password);
            RequestBody body = RequestBody.create(parmJson.toString(), ApiClient.MEDIA_TYPE);

            Call<UserResponse> userResponse = ApiClient.getApiNoneAuthService().loginUser(body);
            // enqueue runs the request off the main thread. On Android, Retrofit delivers these
            // callbacks on the main thread, so they can show toasts and hide the dialog directly.
            userResponse.enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    showProgressDialog(false);
                    UserResponse resp = response.body();
                    // A non-2xx reply has a null body, and a 2xx reply may still lack a user. Both
                    // cases fall to the credential toast, so any unsuccessful reply is reported to
                    // the user as bad credentials.
                    if (response.isSuccessful() && resp != null && resp.user != null) {
                        CachedData.setString("token", resp.token);
                        CachedData.setString("invited_user_code", "");

                        User userData = resp.user;
                        CachedData.setUserInfo(userData);

                        // These steps run only after the token and user info are cached, and they
                        // finish before checkCustomFields decides where the user goes next.
                        DBManager.getInstance().addUserIdToTransactions(userData.id);

                        ChipData.getInstance().RestoreDB();
                        checkCustomFields();
                    } else {
                        Toast.makeText(LoginPasswordActivity.this, R.string.error_invalid_user_credential, Toast.LENGTH_SHORT ).show();
                    }
                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    showProgressDialog(false);
                    // Cancels the failed call and shows a generic error. The user stays on this
                    // screen and can tap Continue again.
                    call.cancel();
                    Toast.makeText(LoginPasswordActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            });
        } catch(Exception e) {
            showProgressDialog(false);
            e.printStackTrace();
        }
    }

    private void checkCustomFields() {
        showProgressDialog(true);
        // The event check and the cache read run on a new thread rather than the main thread.
        // Every UI step, including hiding the dialog and navigating, is posted back with
        // runOnUiThread.
        new Thread(() -> {
            boolean eventCheck = ApiClient.getEventConnection();
            boolean isCompleteInfo = CachedData.getBoolean("is_complete_info", false);

            runOnUiThread(() -> showProgressDialog(false));
            // Custom fields open only when both conditions hold, and an unset "is_complete_info"
            // counts as false. For example, eventCheck true with the flag unset opens
            // CustomFieldsActivity, while eventCheck false goes straight to goBack.
            if (eventCheck && !isCompleteInfo) {
                runOnUiThread(this::gotoCustomFields);
                return;
            }
            runOnUiThread(this::goBack);
        }).start();
    }

    private void gotoCustomFields() {
        Intent intent = new Intent(this, CustomFieldsActivity.class);
        customFieldResultLauncher.launch(intent);
    }

    private void goBack() {
        // Sends RESULT_OK with an empty Intent, so a caller that launched this screen for a result
        // learns that sign-in finished. Both the direct path and the return from custom fields end
        // here.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
