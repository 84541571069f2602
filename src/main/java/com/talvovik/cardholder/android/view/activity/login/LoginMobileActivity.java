/*
 * Collects a phone number with a country picker, turns it into "+" plus digits, and asks the
 * backend whether a terms row is needed and whether the number already has an account. Each edit
 * of the number runs checkTerm, which, once the picker reports a valid full number, calls the
 * backend and shows or hides the terms row and enables Continue accordingly. Continue runs
 * checkValidation and then checkPhoneExists, which opens password login for a known number or the
 * verification screen for registration. Whatever the password login screen returns, this activity
 * reports OK to its own caller and finishes.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginMobileActivity extends BaseActivity {
    public static final String TAG = "LoginMobileActivity";

    private CountryCodePicker ccPicker;
    private EditText edtPhone;
    /**
     * Rewritten by both checkTerm and checkValidation, so it always holds the most recently
     * normalised number.
     */
    private String phoneNumber;

    private Button btnContinue;
    private LinearLayout layoutTerm;
    private CheckBox chkAcceptTerm;

    /**
     * Any result from password login, OK or not, leads to goBack.
     */
    private ActivityResultLauncher<Intent> loginPasswordLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mobile);

        initVariable();

        initUI();
    }

    private void initVariable() {
        phoneNumber = "";
        loginPasswordLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            goBack();
        });
    }

    private void initUI() {
        setActionBar((Toolbar) findViewById(R.id.toolbar), false, true, navView -> finish());
        ccPicker = findViewById(R.id.cc_picker);
        edtPhone = findViewById(R.id.edt_phone_number);
        btnContinue = findViewById(R.id.btn_continue);
        // Stays disabled until the terms box is ticked or the backend says no terms row is needed.
        btnContinue.setEnabled(false);

        // Clearing the field fires the text watcher, so checkTerm runs with an invalid number and
        // resets the terms row.
        ccPicker.setOnCountryChangeListener(() -> {
            edtPhone.setText("");
        });

        // Links the field to the picker so isValidFullNumber and getFullNumber reflect what is
        // typed.
        ccPicker.registerCarrierNumberEditText(edtPhone);
        edtPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Runs on every edit, but makes a network call only once the full number is valid.
                checkTerm();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }
        });

        layoutTerm = findViewById(R.id.ll_accept_term);
        chkAcceptTerm = findViewById(R.id.chk_accept_term);
        TextView txtTerm = findViewById(R.id.txt_accept_term);
        chkAcceptTerm.setChecked(false);

        // Ticking the box is the only way to enable Continue while the terms row is shown.
        chkAcceptTerm.setOnCheckedChangeListener((compoundButton, checked) -> {
            btnContinue.setEnabled(checked);
        });

        // The cached name is filled into the sentence and into the third link key so that key can
        // be found inside it.
        String clubName = CachedData.getString("event_name", "");
        String acceptTerm = getString(R.string.str_accept_term_policy, clubName);
        SpannableString ss = new SpannableString(acceptTerm);

        String termKey1 = getString(R.string.str_term_key_1);
        // Each span runs from the key's start to start plus its length; a key found at index 15
        // with length 5 covers 15 to 20.
        int idx1 = acceptTerm.indexOf(termKey1) + termKey1.length();

        // Underline, link and blue colour are set over the same range so each key looks and acts
        // as one link.
        ss.setSpan(new UnderlineSpan(), acceptTerm.indexOf(termKey1), idx1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new URLSpan("https://company.example/terms-and-conditions/"), acceptTerm.indexOf(termKey1), idx1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, getTheme())), acceptTerm.indexOf(termKey1), idx1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String termKey2 = getString(R.string.str_term_key_2);
        int idx2 = acceptTerm.indexOf(termKey2) + termKey2.length();

        ss.setSpan(new UnderlineSpan(), acceptTerm.indexOf(termKey2), idx2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new URLSpan("https://company.example/privacy-policy/"), acceptTerm.indexOf(termKey2), idx2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, getTheme())), acceptTerm.indexOf(termKey2), idx2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        String paTermKey = getString(R.string.str_term_key_3, clubName);
        int idx3 = acceptTerm.indexOf(paTermKey) + paTermKey.length();

        ss.setSpan(new UnderlineSpan(), acceptTerm.indexOf(paTermKey), idx3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The third link's target comes from the cache rather than a fixed address.
        ss.setSpan(new URLSpan(CachedData.getString("pa_policy_url", "")), acceptTerm.indexOf(paTermKey), idx3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue, getTheme())), acceptTerm.indexOf(paTermKey), idx3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtTerm.setText(ss);
        // Without LinkMovementMethod the URL spans would be drawn but not respond to taps.
        txtTerm.setMovementMethod(LinkMovementMethod.getInstance());

        ((Button) findViewById(R.id.btn_continue)).setOnClickListener(this);
    }

    /**
     * true hides the terms row and enables Continue; false shows it and disables Continue until
     * the box is ticked. The box is unticked either way, so acceptance has to be given again after
     * any change.
     */
    private void updateTermStatus(boolean exist) {
        layoutTerm.setVisibility(exist ? View.GONE : View.VISIBLE);
        chkAcceptTerm.setChecked(false);
        btnContinue.setEnabled(exist);
    }

    private void checkTerm() {
        // Invalid or empty numbers reset the row without contacting the backend.
        if (!ccPicker.isValidFullNumber()) {
            updateTermStatus(false);
            return;
        }
        phoneNumber = ccPicker.getFullNumber();
        if (StringHelper.isEmpty(phoneNumber)) {
            updateTermStatus(false);
            return;
        }

        // Removes every non-digit, a leading plus included; "+1 (234) 567" becomes "1234567", then
        // "+1234567" on the next lines.
        phoneNumber = phoneNumber.replaceAll("[\\D]", "");
        if (!phoneNumber.contains("+")) {
            phoneNumber = "+" + phoneNumber;
        }

        edtPhone.clearFocus();

        showProgressDialog(true);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(jsonObject.toString(), ApiClient.MEDIA_TYPE);
        // Sends the normalised number as JSON; the Boolean body is passed straight to
        // updateTermStatus.
        ApiClient.getService().checkTerm(body).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    updateTermStatus(response.body());
                } else {
                    String error = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        error = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(LoginMobileActivity.this, error, Toast.LENGTH_SHORT).show();
                    // Any server error or network failure shows the terms row and disables
                    // Continue.
                    updateTermStatus(false);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                String error = getString(R.string.something_went_wrong);
                Toast.makeText(LoginMobileActivity.this, error, Toast.LENGTH_SHORT).show();
                updateTermStatus(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_continue) {
            checkValidation();
            return;
        }
    }

    /**
     * Repeats the normalisation from checkTerm so the number used comes from the field as it is
     * when Continue is tapped.
     */
    private void checkValidation() {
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

        phoneNumber = phoneNumber.replaceAll("[\\D]", "");
        if (!phoneNumber.contains("+")) {
            phoneNumber = "+" + phoneNumber;
        }

        checkPhoneExists();
    }

    private void checkPhoneExists() {
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgressDialog(true);

        // This call takes the number itself as its argument rather than a JSON body.
        ApiClient.getApiNoneAuthService().checkPhoneExist(phoneNumber).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    // true means the number has an account and goes to password login; false
                    // starts verification for registration.
                    if (response.body()) {
                        gotoLoginPassword();
                    } else {
                        gotoRegisterMobile();
                    }
                } else {
                    String error = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        error = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(LoginMobileActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                call.cancel();
                showProgressDialog(false);
                String error = getString(R.string.something_went_wrong);
                Toast.makeText(LoginMobileActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void gotoLoginPassword() {
        Intent intent = new Intent(this, LoginPasswordActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        loginPasswordLauncher.launch(intent);
    }

    /**
     * Started without a result launcher, so this screen stays open behind the verification flow.
     */
    private void gotoRegisterMobile() {
        Intent intent = new Intent(this, SendVerificationActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("type", "register");
        startActivity(intent);
    }

    /**
     * Reports OK with an empty intent to this activity's caller and closes it.
     */
    private void goBack() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
