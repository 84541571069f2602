/*
 * Lets a user sign in with a phone number and password, after first asking the server whether that
 * number has already accepted the terms. Each edit of the phone field runs checkTerm. Its answer
 * decides whether the accept-terms row is shown and whether the login button is enabled, and after
 * that the checkbox toggles the button. Pressing login runs checkValidation, which normalises the
 * number and password into the phoneNumber and password fields that loginUser sends. A successful
 * login caches the session, then checkCustomFields either opens the custom fields screen or
 * finishes this activity with RESULT_OK; the custom fields screen's result also finishes it.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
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

public class LoginActivity extends BaseActivity {
    public static final String TAG = "LoginActivity";
    private CountryCodePicker ccPicker;
    private EditText edtPhone, edtPassword;
    private LinearLayout llAcceptTerm;
    private CheckBox chkAcceptTerm;
    private TextView txtAcceptTerm;
    private Button btnLogin;

    /**
     * Filled by checkTerm and checkValidation with the normalised phone number and the typed
     * password; loginUser reads both, so they must be set before it runs.
     */
    private String phoneNumber, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initVariable();
        initUI();
    }

    private void initVariable() {
        phoneNumber = "";
        password = "";
        // Registered during onCreate because an ActivityResultLauncher must be registered before
        // the activity reaches STARTED; whatever result the custom fields screen returns, this
        // activity reports success and closes.
        customFieldResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> goBack()
        );
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, true, v -> finish());
        ccPicker = findViewById(R.id.cc_picker);
        edtPhone = findViewById(R.id.edt_phone_number);
        edtPassword = findViewById(R.id.edt_password);
        btnLogin = findViewById(R.id.btn_login);
        // Starts disabled; only the checkbox listener or a checkTerm answer enables it.
        btnLogin.setEnabled(false);
        // Clearing the text fires the phone watcher, so a country change reruns checkTerm on an
        // empty number, which resets the terms UI to its not-accepted state.
        ccPicker.setOnCountryChangeListener(() -> edtPhone.setText(""));
        ccPicker.registerCarrierNumberEditText(edtPhone);
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke, but checkTerm only calls the server once the picker
                // reports a valid full number.
                checkTerm();
            }
        });
        llAcceptTerm = findViewById(R.id.ll_accept_term);
        chkAcceptTerm = findViewById(R.id.chk_accept_term);
        txtAcceptTerm = findViewById(R.id.txt_accept_term);
        chkAcceptTerm.setChecked(false);
        // When the server says the terms are not yet accepted, ticking this box is the only way to
        // enable login.
        chkAcceptTerm.setOnCheckedChangeListener((buttonView, isChecked) -> btnLogin.setEnabled(isChecked));
        String event_name = CachedData.getString("event_name", "");
        // The event name is inserted into the sentence, and key3 below is built with the same name
        // so that it can be found inside it.
        String fullString = getString(R.string.str_accept_term_policy, event_name);
        SpannableString spanString = new SpannableString(fullString);
        int stopIndex;
        // term of service
        String key1 = getString(R.string.str_term_key_1);
        stopIndex = fullString.indexOf(key1) + key1.length();
        spanString.setSpan(new UnderlineSpan(), fullString.indexOf(key1), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new URLSpan("https://cardapp.example/terms-and-conditions/"), fullString.indexOf(key1), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, getTheme())), fullString.indexOf(key1), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // privacy policy
        String key2 = getString(R.string.str_term_key_2);
        stopIndex = fullString.indexOf(key2) + key2.length();
        spanString.setSpan(new UnderlineSpan(), fullString.indexOf(key2), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new URLSpan("https://cardapp.example/privacy-policy/"), fullString.indexOf(key2), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, getTheme())), fullString.indexOf(key2), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // event policy, link taken from cache
        String key3 = getString(R.string.str_term_key_3, event_name);
        stopIndex = fullString.indexOf(key3) + key3.length();
        spanString.setSpan(new UnderlineSpan(), fullString.indexOf(key3), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Unlike the first two links, the target of this one is read from the cache under
        // "pa_policy_url".
        spanString.setSpan(new URLSpan(CachedData.getString("pa_policy_url", "")), fullString.indexOf(key3), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, getTheme())), fullString.indexOf(key3), stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtAcceptTerm.setText(spanString);
        // LinkMovementMethod is what makes the URLSpans respond to taps.
        txtAcceptTerm.setMovementMethod(LinkMovementMethod.getInstance());
        // The activity is the click listener for all three buttons; onClick tells them apart by
        // view id.
        btnLogin.setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_forgot_password).setOnClickListener(this);
    }

    /**
     * True means the number has already accepted the terms, so the row is hidden and login is
     * enabled at once. False shows the row and leaves login disabled until the box is ticked.
     */
    private void updateTermStatus(boolean status){
        llAcceptTerm.setVisibility(status == true ? View.GONE : View.VISIBLE);
        // Unchecking must come before setEnabled. If the box was ticked, unchecking fires the
        // checkbox listener, which disables the button, and the next line then applies the real
        // status.
        chkAcceptTerm.setChecked(false);
        btnLogin.setEnabled(status);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_login){
            checkValidation();
        }
        if(v.getId() == R.id.btn_register){
            // The type extra tells SendVerificationActivity which flow to run: "register" here and
            // "reset_password" below.
            gotoSendVerification("register");
        }
        if(v.getId() == R.id.btn_forgot_password){
            gotoSendVerification("reset_password");
        }
    }

    private void gotoSendVerification(String type){
        Intent intent = new Intent(this, SendVerificationActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void checkValidation(){
        DeviceUtil.closeKeyboard(this);
        // Repeats the number checks from checkTerm, so the number is validated and normalised
        // again at the moment of login.
        if(!ccPicker.isValidFullNumber()){
            Toast.makeText(this, getString(R.string.error_invalid_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }
        phoneNumber = ccPicker.getFullNumber();
        if(StringHelper.isEmpty(phoneNumber)){
            Toast.makeText(this, getString(R.string.error_invalid_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }
        // Removes every non-digit, then prefixes a plus: a full number of "14155550123" becomes
        // "+14155550123".
        phoneNumber = phoneNumber.replaceAll("[\\D]", "");
        if(!phoneNumber.contains("+")){
            phoneNumber = "+" + phoneNumber;
        }
        password = edtPassword.getText().toString();
        // Passwords shorter than six characters are rejected before any request is made.
        if(StringHelper.isEmpty(password) || password.length() < 6){
            Toast.makeText(this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT).show();
            return;
        }
        loginUser();
    }

    private void checkTerm(){
        if(!ccPicker.isValidFullNumber()){
            updateTermStatus(false);
            return;
        }
        phoneNumber = ccPicker.getFullNumber();
        if(StringHelper.isEmpty(phoneNumber)){
            updateTermStatus(false);
            return;
        }
        phoneNumber = phoneNumber.replaceAll("[\\D]", "");
        if(!phoneNumber.contains("+")){
            phoneNumber = "+" + phoneNumber;
        }
        // Clearing focus and showing the progress dialog keep the user from editing the number
        // while the terms check is in flight.
        edtPhone.clearFocus();
        showProgressDialog(true);
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("phone", phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody bodyRequest = RequestBody.create(bodyJson.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().checkTerm(bodyRequest).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    Boolean bBody = response.body();
                    // The boolean body is the server's answer to whether this number has accepted
                    // the terms.
                    updateTermStatus(bBody);
                }
                else {
                    String statusMessage = getString(R.string.something_went_wrong);
                    if(response.errorBody() != null){
                        statusMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(LoginActivity.this, statusMessage, Toast.LENGTH_SHORT).show();
                    // On an error response, as on a failed call, the UI falls back to the
                    // not-accepted state, so the user must tick the box.
                    updateTermStatus(false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(LoginActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                updateTermStatus(false);
            }
        });
    }

    private void loginUser() {
        // An offline device gets a toast and no login request.
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(true);
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("phone", phoneNumber);
            bodyJson.put("password", password);
            RequestBody bodyRequest = RequestBody.create(bodyJson.toString(), ApiClient.MEDIA_TYPE);
            ApiClient.getApiNoneAuthService().loginUser(bodyRequest).enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(@NonNull Call<UserResponse> call, @NonNull Response<UserResponse> response) {
                    showProgressDialog(false);
                    UserResponse mBody = response.body();
                    if (response.isSuccessful() && mBody != null && mBody.user != null) {
                        // The token is cached first, then the invite code is cleared and the user
                        // info stored.
                        CachedData.setString("token", mBody.token);
                        CachedData.setString("invited_user_code", "");
                        User user = mBody.user;
                        CachedData.setUserInfo(user);
                        // Tags the locally stored transactions with the logged-in user's id, then
                        // ChipData restores its state from the database.
                        DBManager.getInstance().addUserIdToTransactions(user.id);
                        ChipData.getInstance().RestoreDB();
                        checkCustomFields();
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.error_invalid_user_credential, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<UserResponse> call, @NonNull Throwable t) {
                    showProgressDialog(false);
                    call.cancel();
                    Toast.makeText(LoginActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            showProgressDialog(false);
            e.printStackTrace();
        }
    }

    private ActivityResultLauncher<Intent> customFieldResultLauncher;
    /**
     * Decides where to go after login. The progress dialog stays up while
     * ApiClient.getEventConnection runs on a worker thread, and every UI change is posted back
     * with runOnUiThread.
     */
    private void checkCustomFields(){
        showProgressDialog(true);
        new Thread(() -> {
            boolean eventConnection = ApiClient.getEventConnection();
            boolean is_complete_info = CachedData.getBoolean("is_complete_info", false);
            runOnUiThread(() -> showProgressDialog(false));
            // Custom fields are requested only when the event connection check passes and the
            // cached is_complete_info flag is false; otherwise login ends here.
            if(eventConnection && !is_complete_info)
                runOnUiThread(this::gotoCustomFields);
            else
                runOnUiThread(this::goBack);
        }).start();
    }

    private void gotoCustomFields(){
        Intent intent = new Intent(this, CustomFieldsActivity.class);
        customFieldResultLauncher.launch(intent);
    }

    private void goBack(){
        // RESULT_OK tells whoever started this activity that login finished.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
