/*
 * Collects payout details for refunding the card balance and sends them to the refund service.
 * onCreate reads the balance and fee from the launching intent, builds the payout types from
 * cached flags, binds the spinner to them, shows the rows for the first type and starts loading
 * the bank list. Picking a type in the spinner changes which input rows are visible. The button
 * runs the checks for that type and posts a JSON request; on success it stores a local refund
 * transaction and closes with RESULT_OK. The CLABE watcher needs the bank list fetched at start-up
 * to fill the read-only bank name.
 */
package com.talvovik.cardholder.android.view.activity.refund;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Bank;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.RefundAccountType;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestRefundActivity extends BaseActivity {
    /**
     * Log tag used when the bank list request returns an error.
     */
    private static final String TAG = "RequestRefundActivity";

    /**
     * Payout types in spinner order. Index i here matches row i of the adapter, and both the
     * spinner listener and validate rely on this to turn a position back into a type.
     */
    private List<RefundAccountType> refundTypes;
    /**
     * Filled by getBanks when its response arrives and empty until then, so the CLABE watcher
     * can't find a bank name before that.
     */
    private List<Bank> banks;

    private Spinner spinAccountType;
    /**
     * Holds the names from refundTypes in the same order; initVariable builds it before initUI
     * attaches it to the spinner.
     */
    ArrayAdapter<String> adapter;

    /**
     * Row containers shown or hidden by updateUI; each one wraps the matching edt field declared
     * below.
     */
    private LinearLayout llEmail;
    private LinearLayout llFullName;
    private LinearLayout llFirstName;
    private LinearLayout llLastName;
    private LinearLayout llMotherMaidenName;
    private LinearLayout llPhoneNumber;
    private LinearLayout llPaymentEmail;
    private LinearLayout llDebitCardNumber;
    private LinearLayout llRTC;
    private LinearLayout llCLABEAccount;
    private LinearLayout llBankName;
    private LinearLayout llIBAN;
    private LinearLayout llDNI;
    private LinearLayout llCCI;

    private EditText edtEmail;
    private EditText edtFullName;
    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtMotherMaidenName;
    private EditText edtPhoneNumber;
    private EditText edtPaymentEmail;
    private EditText edtDebitCardNumber;
    private EditText edtRTC;
    private EditText edtCLABEAccount;
    /**
     * Read-only: initUI disables it, and only the CLABE watcher writes to it.
     */
    private EditText edtBankName;
    private EditText edtIBAN;
    private EditText edtDNI;
    private EditText edtCCI;


    /**
     * Amount to transfer, read from the intent extra refundableBalance, or 0 when the extra is
     * absent.
     */
    private long refundableBalance;
    /**
     * Fee read from the intent extra refundFee, or 0 when absent; it is added to refundableBalance
     * to give the balance that is sent and stored.
     */
    private long refundFee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_refund);

        // initVariable must run first: it fills refundTypes and builds the adapter that initUI
        // gives to the spinner. updateUI then needs the row views that initUI looks up.
        initVariable();
        initUI();
        // getRefundTypes always adds the checking type first, so the form opens with the checking
        // rows shown.
        if(!refundTypes.isEmpty())
            updateUI(refundTypes.get(0).type);

        // Runs last and asynchronously; the form can be used while the bank list loads.
        getBanks();
    }

    private void initVariable() {
        refundableBalance = getIntent().getLongExtra("refundableBalance", 0);
        refundFee = getIntent().getLongExtra("refundFee", 0);

        banks = new ArrayList<>();
        getRefundTypes();
        // Spinner labels are copied from refundTypes in list order, so spinner positions line up
        // with list indexes.
        String[] accountTypes = new String[refundTypes.size()];
        for(int i=0; i<refundTypes.size(); i++)
            accountTypes[i] = refundTypes.get(i).name;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, accountTypes);
    }

    private void getRefundTypes() {
        refundTypes = new ArrayList<>();

        // Checking is always offered and always sits at index 0. Each other type is added only
        // when its cached flag is true (the default is false), and always in this fixed order.
        refundTypes.add(new RefundAccountType(RefundAccountType.CHECKING, getString(R.string.refund_type_checking)));

        if (CachedData.getBoolean("refund_paypal", false))
            refundTypes.add(new RefundAccountType(RefundAccountType.PAYPAL, getString(R.string.refund_type_paypal)));
        if (CachedData.getBoolean("refund_debit_card", false))
            refundTypes.add(new RefundAccountType(RefundAccountType.DEBIT_CARD, getString(R.string.refund_type_debit_card)));
        if (CachedData.getBoolean("refund_iban", false))
            refundTypes.add(new RefundAccountType(RefundAccountType.IBAN, getString(R.string.refund_type_iban)));
        if (CachedData.getBoolean("refund_cci", false))
            refundTypes.add(new RefundAccountType(RefundAccountType.CCI, getString(R.string.refund_type_cci)));

    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation click finishes the screen without setting a result.
        setActionBar(toolbar, false, true, v -> finish());

        spinAccountType = findViewById(R.id.spin_account_type);
        spinAccountType.setAdapter(adapter);
        spinAccountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner position i indexes refundTypes directly, which works because the adapter
                // was built from that list in the same order.
                updateUI(refundTypes.get(i).type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        llEmail = findViewById(R.id.ll_email);
        llFullName = findViewById(R.id.ll_full_name);
        llFirstName = findViewById(R.id.ll_first_name);
        llLastName = findViewById(R.id.ll_last_name);
        llMotherMaidenName = findViewById(R.id.ll_mother_maiden_name);
        llPhoneNumber = findViewById(R.id.ll_phone_number);
        llPaymentEmail = findViewById(R.id.ll_payment_email);
        llDebitCardNumber = findViewById(R.id.ll_debit_card_number);
        llRTC = findViewById(R.id.ll_rtc);
        llCLABEAccount = findViewById(R.id.ll_clabe_account);
        llBankName = findViewById(R.id.ll_bank_name);
        llIBAN = findViewById(R.id.ll_iban);
        llDNI = findViewById(R.id.ll_dni);
        llCCI = findViewById(R.id.ll_cci);

        edtEmail = findViewById(R.id.edt_email);
        edtFullName = findViewById(R.id.edt_full_name);
        edtFirstName = findViewById(R.id.edt_first_name);
        edtLastName = findViewById(R.id.edt_last_name);
        edtMotherMaidenName = findViewById(R.id.edt_mother_maiden_name);
        edtPhoneNumber = findViewById(R.id.edt_phone_number);
        edtPaymentEmail = findViewById(R.id.edt_payment_email);
        edtDebitCardNumber = findViewById(R.id.edt_debit_card_number);
        edtRTC = findViewById(R.id.edt_rtc);
        edtCLABEAccount = findViewById(R.id.edt_clabe_account);
        edtBankName = findViewById(R.id.edt_bank_name);
        // The bank name can't be typed; the watcher below derives it from the CLABE input.
        edtBankName.setEnabled(false);
        edtIBAN = findViewById(R.id.edt_iban);
        edtDNI = findViewById(R.id.edt_dni);
        edtCCI = findViewById(R.id.edt_cci);

        Button btnRequestRefund = findViewById(R.id.btn_request_refund);
        // Clicks go to onClick, which calls the base handler and then sends this button to
        // validate.
        btnRequestRefund.setOnClickListener(this);

        edtCLABEAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String val = editable.toString();
                // With fewer than three characters there is no prefix to look up, so any earlier
                // bank name is cleared. For example, deleting from three characters down to two
                // empties the field.
                if(val.length() < 3)
                {
                    edtBankName.setText("");
                    return;
                }

                // The bank is identified by the first three digits of the CLABE account
                String shortName = "";
                for (Bank bank : banks)
                {
                    // contains is a substring test on the bank's clabe value, and the loop stops
                    // at the first match, so list order decides when several banks match. With no
                    // match, or while banks is still empty, shortName stays empty and validate
                    // later rejects a checking request.
                    if(bank.clabe.contains(val.substring(0, 3)))
                    {
                        shortName = bank.short_name;
                        break;
                    }
                }

                edtBankName.setText(shortName);
            }

        });

        // Prefills the form from cached profile values, each defaulting to an empty string.
        String firstName = CachedData.getString("first name", "");
        String lastName = CachedData.getString("last name", "");
        // With both cached names missing, the full name is empty.
        String fullName = (firstName + " " + lastName).trim();

        edtEmail.setText(CachedData.getString("email", ""));
        edtFullName.setText(fullName);
        edtFirstName.setText(firstName);
        edtLastName.setText(lastName);
        edtPhoneNumber.setText(CachedData.getString("phone number", ""));

    }

    /**
     * Shows only the rows a payout type needs. Every branch sets all fourteen rows, so switching
     * types never leaves rows from the previous type visible. A type that matches no branch leaves
     * visibility as it was. For each type, validate checks and sends only fields whose rows this
     * method shows.
     */
    private void updateUI(int type) {
        // Checking uses split names including mother's maiden name, an optional RTC, and the CLABE
        // account with its derived bank name.
        if (type == RefundAccountType.CHECKING) {    // Checking account
            llEmail.setVisibility(View.VISIBLE);
            llFullName.setVisibility(View.GONE);
            llFirstName.setVisibility(View.VISIBLE);
            llLastName.setVisibility(View.VISIBLE);
            llMotherMaidenName.setVisibility(View.VISIBLE);
            llPhoneNumber.setVisibility(View.VISIBLE);
            llPaymentEmail.setVisibility(View.GONE);
            llDebitCardNumber.setVisibility(View.GONE);
            llRTC.setVisibility(View.VISIBLE);
            llCLABEAccount.setVisibility(View.VISIBLE);
            llBankName.setVisibility(View.VISIBLE);
            llIBAN.setVisibility(View.GONE);
            llDNI.setVisibility(View.GONE);
            llCCI.setVisibility(View.GONE);
        } else if (type == RefundAccountType.PAYPAL) { // PayPal
            llEmail.setVisibility(View.VISIBLE);
            llFullName.setVisibility(View.VISIBLE);
            llFirstName.setVisibility(View.GONE);
            llLastName.setVisibility(View.GONE);
            llMotherMaidenName.setVisibility(View.GONE);
            llPhoneNumber.setVisibility(View.VISIBLE);
            llPaymentEmail.setVisibility(View.VISIBLE);
            llDebitCardNumber.setVisibility(View.GONE);
            llRTC.setVisibility(View.GONE);
            llCLABEAccount.setVisibility(View.GONE);
            llBankName.setVisibility(View.GONE);
            llIBAN.setVisibility(View.GONE);
            llDNI.setVisibility(View.GONE);
            llCCI.setVisibility(View.GONE);
        } else if (type == RefundAccountType.DEBIT_CARD) { // Debit Card
            llEmail.setVisibility(View.VISIBLE);
            llFullName.setVisibility(View.VISIBLE);
            llFirstName.setVisibility(View.GONE);
            llLastName.setVisibility(View.GONE);
            llMotherMaidenName.setVisibility(View.GONE);
            llPhoneNumber.setVisibility(View.VISIBLE);
            llPaymentEmail.setVisibility(View.GONE);
            llDebitCardNumber.setVisibility(View.VISIBLE);
            llRTC.setVisibility(View.GONE);
            llCLABEAccount.setVisibility(View.GONE);
            llBankName.setVisibility(View.GONE);
            llIBAN.setVisibility(View.GONE);
            llDNI.setVisibility(View.GONE);
            llCCI.setVisibility(View.GONE);
        } else if (type == RefundAccountType.IBAN) {    // IBAN Account
            llEmail.setVisibility(View.VISIBLE);
            llFullName.setVisibility(View.GONE);
            llFirstName.setVisibility(View.VISIBLE);
            llLastName.setVisibility(View.VISIBLE);
            llMotherMaidenName.setVisibility(View.GONE);
            llPhoneNumber.setVisibility(View.VISIBLE);
            llPaymentEmail.setVisibility(View.GONE);
            llDebitCardNumber.setVisibility(View.GONE);
            llRTC.setVisibility(View.GONE);
            llCLABEAccount.setVisibility(View.GONE);
            llBankName.setVisibility(View.GONE);
            llIBAN.setVisibility(View.VISIBLE);
            llDNI.setVisibility(View.VISIBLE);
            llCCI.setVisibility(View.GONE);
        } else if (type == RefundAccountType.CCI) {    // CCI Account
            llEmail.setVisibility(View.VISIBLE);
            llFullName.setVisibility(View.GONE);
            llFirstName.setVisibility(View.VISIBLE);
            llLastName.setVisibility(View.VISIBLE);
            llMotherMaidenName.setVisibility(View.GONE);
            llPhoneNumber.setVisibility(View.VISIBLE);
            llPaymentEmail.setVisibility(View.GONE);
            llDebitCardNumber.setVisibility(View.GONE);
            llRTC.setVisibility(View.GONE);
            llCLABEAccount.setVisibility(View.GONE);
            llBankName.setVisibility(View.GONE);
            llIBAN.setVisibility(View.GONE);
            llDNI.setVisibility(View.GONE);
            llCCI.setVisibility(View.VISIBLE);
        }
    }

    private void getBanks() {
        // Both callbacks close the progress dialog, so it stays up only until the bank request
        // finishes.
        showProgressDialog(true);

        JSONObject jParam = new JSONObject();
        try {
            jParam.put("clabe_header", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(jParam.toString(), ApiClient.MEDIA_TYPE);

        // Under Retrofit's Android default, callbacks run on the main thread, so banks is changed
        // only there.
        ApiClient.getRefundService().getBanks(body)
                .enqueue(new Callback<List<Bank>>() {
                    @Override
                    public void onResponse(Call<List<Bank>> call, Response<List<Bank>> response) {
                        showProgressDialog(false);
                        List<Bank> resData = response.body();
                        // A failed status or missing body is only logged; no message is shown and
                        // banks stays empty. As a result the CLABE lookup finds nothing and
                        // checking refunds are rejected at validation.
                        if (!response.isSuccessful() || resData == null) {
                            String error = getString(R.string.something_went_wrong);
                            if (response.errorBody() != null)
                                error = ApiClient.getError(response.errorBody());
                            Log.e(TAG, error);
                            return;
                        }
                        // Adds to the list rather than replacing it; getBanks runs once from
                        // onCreate, so the list holds one copy of the response.
                        banks.addAll(resData);
                    }

                    @Override
                    public void onFailure(Call<List<Bank>> call, Throwable t) {
                        showProgressDialog(false);
                        call.cancel();
                        t.printStackTrace();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first, so any base handling still happens for every clicked view.
        super.onClick(v);
        if (v.getId() == R.id.btn_request_refund) {
            validate();
        }
    }

    private void validate() {
        // The selected position maps to refundTypes by index; the type decides which inputs are
        // checked and which keys are sent.
        int pos = spinAccountType.getSelectedItemPosition();
        RefundAccountType type = refundTypes.get(pos);
        String email = edtEmail.getText().toString();
        String fullName = edtFullName.getText().toString();
        String firstName = edtFirstName.getText().toString();
        String lastName = edtLastName.getText().toString();
        String motherMaidenName = edtMotherMaidenName.getText().toString();
        String phoneNumber = edtPhoneNumber.getText().toString();
        String paymentEmail = edtPaymentEmail.getText().toString();
        String debitCardNumber = edtDebitCardNumber.getText().toString();
        String rtc = edtRTC.getText().toString();
        String clabeAccount = edtCLABEAccount.getText().toString();
        String bankName = edtBankName.getText().toString();
        String iban = edtIBAN.getText().toString();
        String dni = edtDNI.getText().toString();
        String cci = edtCCI.getText().toString();

        if (type.type == RefundAccountType.CHECKING) {
            // Required-field checks come before format checks, so an empty email shows the
            // missing-fields message rather than the invalid-email one. RTC is the only optional
            // field for checking.
            if (StringHelper.isEmpty(email) || StringHelper.isEmpty(firstName) || StringHelper.isEmpty(lastName) || StringHelper.isEmpty(motherMaidenName)
                    || StringHelper.isEmpty(phoneNumber) || StringHelper.isEmpty(clabeAccount)) {
                Toast.makeText(this, R.string.error_input_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty bank name means the CLABE input is shorter than three characters or its
            // prefix matched no loaded bank.
            if (StringHelper.isEmpty(bankName)) {
                Toast.makeText(this, "Please input correct CLABE account.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringHelper.isValidEmail(email)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (type.type == RefundAccountType.PAYPAL) {
            if (StringHelper.isEmpty(email) || StringHelper.isEmpty(fullName) || StringHelper.isEmpty(phoneNumber) || StringHelper.isEmpty(paymentEmail)) {
                Toast.makeText(this, R.string.error_input_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            // Both the contact email and the PayPal payment email must pass the format check.
            if (!StringHelper.isValidEmail(email) || !StringHelper.isValidEmail(paymentEmail)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (type.type == RefundAccountType.DEBIT_CARD) {
            if (StringHelper.isEmpty(email) || StringHelper.isEmpty(fullName) || StringHelper.isEmpty(phoneNumber) || StringHelper.isEmpty(debitCardNumber)) {
                Toast.makeText(this, R.string.error_input_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringHelper.isValidEmail(email)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (type.type == RefundAccountType.IBAN) {
            if (StringHelper.isEmpty(email) || StringHelper.isEmpty(firstName) || StringHelper.isEmpty(lastName) || StringHelper.isEmpty(phoneNumber) || StringHelper.isEmpty(iban) || StringHelper.isEmpty(dni)) {
                Toast.makeText(this, R.string.error_input_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringHelper.isValidEmail(email)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
            // IBAN length must be 15 to 36 characters inclusive: 14 is rejected, 15 and 36 pass,
            // and 37 is rejected. Only the length is checked here.
            if (iban.length() < 15 || iban.length() > 36) {
                Toast.makeText(this, R.string.error_invalid_iban, Toast.LENGTH_SHORT).show();
                return;
            }
            // DNI may be 1 to 20 characters; an empty DNI was already rejected above.
            if (dni.length() > 20) {
                Toast.makeText(this, R.string.error_invalid_dni, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (type.type == RefundAccountType.CCI) {
            if (StringHelper.isEmpty(email) || StringHelper.isEmpty(firstName) || StringHelper.isEmpty(lastName) || StringHelper.isEmpty(phoneNumber) || StringHelper.isEmpty(cci)) {
                Toast.makeText(this, R.string.error_input_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringHelper.isValidEmail(email)) {
                Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
            // CCI may be 1 to 20 characters; 21 or more shows this message, and an empty CCI was
            // caught by the required-field check.
            if (cci.length() > 20) {
                Toast.makeText(this, "Please input correct CCI.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Reached only after every check for the selected type has passed; each callback below
        // closes this dialog.
        showProgressDialog(true);

        JSONObject jParam = new JSONObject();
        try {
            // Keys shared by all types; event_id defaults to 0 when it isn't cached.
            jParam.put("event_id", CachedData.getInt("event_id", 0));
            jParam.put("nfc_id", DeviceUtil.getEventDChipId());
            jParam.put("email", email);
            jParam.put("account_type", type.type);
            jParam.put("is_dc", 1);
            // Balance is the refundable amount plus the fee. For example, refundableBalance 900
            // and refundFee 100 send balance 1000, fee 100 and amount_to_transfer 900.
            jParam.put("balance", refundableBalance + refundFee);
            jParam.put("fee", refundFee);
            jParam.put("amount_to_transfer", refundableBalance);
            jParam.put("mobile", phoneNumber);
            if (type.type == RefundAccountType.CHECKING) {
                jParam.put("bank_account", clabeAccount);
                jParam.put("bank_name", bankName);
                jParam.put("name", firstName);
                jParam.put("last_name_father", lastName);
                jParam.put("last_name_mother", motherMaidenName);
                // RTC is sent under the key rfc, and only when filled in; otherwise the key is
                // left out.
                if (!StringHelper.isEmpty(rtc))
                    jParam.put("rfc", rtc);
            } else if (type.type == RefundAccountType.PAYPAL) {    // PayPal
                jParam.put("name", fullName);
                jParam.put("payment_email", paymentEmail);
                jParam.put("bank_account", null);
                jParam.put("bank_name", null);
            } else if (type.type == RefundAccountType.DEBIT_CARD) {    // Debit Card
                jParam.put("name", fullName);
                jParam.put("debit_card_number", debitCardNumber);
                jParam.put("bank_account", null);
                jParam.put("bank_name", null);
            } else if (type.type == RefundAccountType.IBAN) {   // IBAN Account
                jParam.put("name", firstName);
                jParam.put("last_name_father", lastName);
                jParam.put("iban", iban);
                jParam.put("dni", dni);
            } else if (type.type == RefundAccountType.CCI) {   // CCI Account
                jParam.put("name", firstName);
                jParam.put("last_name_father", lastName);
                jParam.put("cci", cci);
            }
        } catch (Exception e) {
            // A JSON error is only printed; the request is still sent with the keys put before the
            // failure.
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(jParam.toString(), ApiClient.MEDIA_TYPE);
        // Submits the refund; the reply is either a refusal code as a string or some other body,
        // which counts as success.
        ApiClient.getRefundService().refund(body)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        showProgressDialog(false);
                        // On a failed status or empty body, shows the server's error text when
                        // there is an error body, otherwise the generic message. The form stays
                        // open so the user can try again.
                        if (!response.isSuccessful() || response.body() == null) {
                            String error = getString(R.string.something_went_wrong);
                            if (response.errorBody() != null)
                                error = ApiClient.getError(response.errorBody());
                            Toast.makeText(RequestRefundActivity.this, error, Toast.LENGTH_SHORT).show();
                        } else {
                            // A string body is a refusal code from the server, not a success. Each
                            // known code picks its own message, and any other string keeps the
                            // generic one.
                            if (response.body() instanceof String) {
                                String status = (String) response.body();
                                String msg = getString(R.string.something_went_wrong);
                                switch (status) {
                                    case "expired":     // refund time is over
                                        msg = getString(R.string.error_refund_time_over);
                                        break;
                                    case "restrict_refund_hours":   // not refundable at now
                                        // The hours in the message come from the cached
                                        // restrict_refund_hours value, or 1 when absent; a cached
                                        // 3 is formatted into the message as "3".
                                        int restrictTime = CachedData.getInt("restrict_refund_hours", 1);
                                        msg = String.format(getString(R.string.error_refund_restricted), String.valueOf(restrictTime));
                                        break;
                                    case "blocked":     // chip blocked
                                        msg = getString(R.string.error_refund_chip_blocked);
                                        break;
                                    case "exist":       // refund request already exists
                                        msg = getString(R.string.error_refund_already_has);
                                        break;
                                    case "limited":     // number of refunds is limited
                                        msg = getString(R.string.error_refund_limited);
                                        break;
                                    case "disputed":    // chip disputed
                                        msg = getString(R.string.error_refund_chip_disputed);
                                        break;
                                }
                                Toast.makeText(RequestRefundActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                // Any body that isn't a string counts as success. A refund
                                // transaction is built whose balance is the total, amount plus
                                // fee, matching the balance sent in the request.
                                Transaction transaction = new Transaction();
                                transaction.event_id = CachedData.getInt("event_id", 0);
                                transaction.uid = DeviceUtil.getUUID();
                                transaction.trans_number = "000000000";
                                transaction.type = Transaction.TYPE_REFUND;
                                transaction.payment_type = 0;
                                transaction.status = 1;
                                transaction.balance = refundableBalance + refundFee;
                                transaction.promo = 0L;
                                transaction.token_detail = "";
                                transaction.nfc_id = DeviceUtil.getEventDChipId();
                                transaction.dev_mac = "payapp";
                                transaction.operator_name = "00:00:00:00:00:00";

                                // The transaction is saved and passed to ChipData before the
                                // alert, so both happen even if the user never confirms the
                                // dialog.
                                DBManager.getInstance().addTransaction(transaction);
                                ChipData.getInstance().updateByTransaction(transaction, false);

                                // Confirming the alert returns RESULT_OK with an empty intent to
                                // the caller and closes the screen.
                                DialogUtil.AlertDialog(RequestRefundActivity.this, getString(R.string.msg_refund_succeeded), new NotifyConfirm() {
                                    @Override
                                    public void onConfirm(Object data) {
                                        Intent intent = new Intent();

                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        // On a network or conversion failure, closes the progress dialog and shows
                        // the generic message; the form keeps its input so the user can retry.
                        showProgressDialog(false);
                        call.cancel();
                        t.printStackTrace();
                        Toast.makeText(RequestRefundActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
