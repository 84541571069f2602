/*
 * Lists the paid tokens for the current event, lets the user change how many of each to buy, and
 * starts the purchase. loadData fills arrToken, a list shared with BuyTokenAdapter. The adapter
 * calls onPlusTicket and onMinusTicket, and each change is checked by the server before the count
 * is stored and getBalance recomputes the totals and the Buy button. Buy runs a chain of steps:
 * login check, JSON detail, optional rules dialog, payment-method sheet, then a payment screen
 * started through paymentResultLauncher. RESULT_OK from that screen switches the host to the
 * account view. Every step calls through activity, which onCreateView sets from the host.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.EventHelper;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.model.TokenResponse;
import com.talvovik.cardholder.android.view.activity.login.CustomFieldsActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.payment.GooglePayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PayPalPayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PaymentActivity;
import com.talvovik.cardholder.android.view.adapter.BuyTokenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks on the code toggle, Apply, Clear and Buy controls. The adapter reaches back in
 * through the public plus and minus methods.
 */
public class TokenFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "TokenFragment";
    /**
     * Used for progress dialogs, toasts, navigation and posting work to the UI thread.
     */
    private MainActivity activity;

    public TokenFragment() {
    }

    /**
     * Every method here calls through activity. A fragment the system rebuilds through the empty
     * constructor gets it from its host in onCreateView.
     */
    public TokenFragment(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * True while the code entry panel is shown. toggleTokenCode flips it, and the lock icon and
     * panel visibility follow it.
     */
    private boolean isTokenCode;
    private LinearLayout llHaveTokenCode;
    private ImageView imgLock;
    private LinearLayout llTokenCode;
    private EditText edtTokenCode;
    /**
     * Read from the cache only to prefill the entry field. The first load still requests tokens
     * without a code.
     */
    private String tokenCode = "";
    private ListView lstToken;
    private BuyTokenAdapter mAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * replaced. Every change must be followed by notifyDataSetChanged, which getBalance does.
     */
    private ArrayList<Token> arrToken;
    private Button btnBuy;
    /**
     * Written by getBalance, and totalQuantity also by validateToken and prepareTokenDetail. Both
     * are read when the payment intents are built.
     */
    private int totalQuantity;
    private long payAmount;
    /**
     * Receives the result of all three payment screens.
     */
    private ActivityResultLauncher<Intent> paymentResultLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_token, container, false);
        // Overwrites whatever the constructor passed, so a fragment rebuilt through the empty
        // constructor also has a host.
        activity = (MainActivity) requireActivity();

        // The order matters: initVariable creates the list and adapter that initUI attaches, and
        // getBalance needs btnBuy from initUI. With the list still empty, the button shows zero
        // and stays disabled until loadData answers.
        initVariable();
        initUI(view);
        getBalance();
        loadData(null);
        return view;
    }

    private void initVariable() {
        isTokenCode = false;
        tokenCode = CachedData.getString("ticket_access_code", "");
        totalQuantity = 0;
        payAmount = 0L;

        arrToken = new ArrayList<>();
        mAdapter = new BuyTokenAdapter(activity, this, arrToken);

        paymentResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other result code leaves the fragment and its counts as they are.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        activity.replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
                    }
                });
    }

    private void initUI(View view) {
        lstToken = view.findViewById(R.id.lst_token);
        lstToken.setAdapter(mAdapter);

        llHaveTokenCode = view.findViewById(R.id.ll_have_token_code);
        imgLock = view.findViewById(R.id.img_lock);
        llTokenCode = view.findViewById(R.id.ll_token_code);
        edtTokenCode = view.findViewById(R.id.edt_token_code);
        btnBuy = view.findViewById(R.id.btn_buy);

        edtTokenCode.setText(tokenCode);

        llHaveTokenCode.setOnClickListener(this);
        view.findViewById(R.id.btn_apply).setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        btnBuy.setOnClickListener(this);
    }

    /**
     * Fetches tokens for the cached current event, filtered by code. String.valueOf turns a null
     * code into the text "null", which is what the first load and Clear send.
     */
    public void loadData(String tokenCode) {
        activity.showProgressDialog(true);

        String event_uid = CachedData.getString("current_event_uid", "");
        Call<TokenResponse> apiCall = ApiClient.getService().getTokensByCode(event_uid, String.valueOf(tokenCode));
        apiCall.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(@NonNull Call<TokenResponse> call, @NonNull Response<TokenResponse> response) {
                activity.showProgressDialog(false);

                TokenResponse tokenResponse = response.body();
                // The list is replaced only when the response succeeds and has a body. On error
                // the old list and its counts stay.
                if (response.isSuccessful() && tokenResponse != null) {
                    arrToken.clear();
                    if (tokenResponse.tokens != null) {
                        for (Token item: tokenResponse.tokens) {
                            // Tokens priced at zero or below are dropped. Counts come from the new
                            // server objects, so counts chosen before a reload are lost.
                            if (item.price > 0) arrToken.add(item);
                        }
                    }
                    // Refreshes the adapter and totals for the new list.
                    getBalance();
                } else {
                    String message = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        // The server's error text replaces the generic message when there is one.
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t) {
                activity.showProgressDialog(false);

                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Changes only visibility. An entered code is applied separately through Apply.
     */
    private void toggleTokenCode() {
        isTokenCode = !isTokenCode;
        imgLock.setImageResource(isTokenCode ? R.drawable.ic_lock_opened : R.drawable.ic_lock);
        llTokenCode.setVisibility(isTokenCode ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes payAmount and totalQuantity from scratch on every call. For example, price 500
     * with count 3 plus price 200 with count 1 gives 1700. Buy is enabled only when totalQuantity
     * is above 0 and payment is available.
     */
    private void getBalance() {
        payAmount = 0L;
        totalQuantity = 0;

        for (Token item: arrToken) {
            if (item.count > 0) {
                totalQuantity += item.count;
                payAmount += (long) (item.price * item.count);
            }
        }

        mAdapter.notifyDataSetChanged();
        btnBuy.setEnabled(totalQuantity > 0 && CachedData.isPayAvailable());
        // The label always shows the formatted total, even while the button is disabled.
        btnBuy.setText(String.format(getString(R.string.buy_s), StringHelper.getPACurrencySmall(payAmount)));
    }

    /**
     * Decreasing skips the expiry, login and custom-fields checks that increasing goes through,
     * and validates straight away.
     */
    public void onMinusTicket(Token token) {
        if (!CachedData.isPayAvailable()) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        validateToken(token, false);
    }

    public void onPlusTicket(Token token) {
        if (EventHelper.isCurrentEventExpiration()) {
            Toast.makeText(activity, R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CachedData.isPayAvailable()) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Increasing first passes the login and profile-completeness checks, which may end in
        // validateToken.
        checkCustomFields(token, true);
    }

    private void validateToken(Token token, boolean isPlus) {
        // This is the proposed new count for this token. Minus at count 0 gives -1 and stops here
        // without a request.
        int count = token.count + (isPlus ? 1 : -1);
        if (count < 0) return;

        // Sums the current counts and applies the same step. For example, counts 2 and 1 with plus
        // on the first token give count 3 and totalQuantity 4. This overwrites the field before
        // the server answers; getBalance recomputes it if the change is accepted.
        totalQuantity = 0;
        for (Token item: arrToken) {
            if (item.count > 0)
                totalQuantity += item.count;
        }
        totalQuantity += isPlus ? 1 : -1;

        // A free token is refused once the total quantity exceeds one
        if (totalQuantity > 1 && token.price == 0) return;

        activity.showProgressDialog(true);

        String event_uid = CachedData.getString("current_event_uid", "");
        // Sends the proposed per-token count and the proposed total for the server to check.
        Call<String> apiCall = ApiClient.getService().validateTokenQuantity(token.number, event_uid, count, totalQuantity);
        apiCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                activity.showProgressDialog(false);

                if (response.isSuccessful()) {
                    // A body in a successful response is a refusal text shown to the user. Only an
                    // empty body commits the new count, which the adapter shows after getBalance.
                    String refusal = response.body();
                    if (refusal != null) {
                        Toast.makeText(activity, refusal, Toast.LENGTH_SHORT).show();
                    } else {
                        token.count = count;
                        getBalance();
                    }
                } else {
                    String message = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                activity.showProgressDialog(false);

                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean checkLoginStatus() {
        // In incognito mode it shows a dialog whose callback calls gotoLogin, and returns false so
        // the caller stops.
        if (CachedData.isIncognitoMode()) {
            DialogUtil.ConfirmDialog(activity,
                    getString(R.string.msg_login_required), _null -> {
                        activity.gotoLogin();
                    }, false);
            return false;
        }

        return true;
    }

    private void checkCustomFields(Token token, boolean isPlus) {
        if (!checkLoginStatus()) return;

        // The cached completeness flag lets the common case validate at once, with no extra
        // network call.
        if (CachedData.getBoolean("is_complete_info", false)) {
            validateToken(token, isPlus);
        } else {
            activity.showProgressDialog(true);
            // getEventConnection runs on a worker thread, so every UI step is posted back through
            // runOnUiThread.
            new Thread(() -> {
                boolean isEventConnected = ApiClient.getEventConnection();

                // If the session has expired and the app is in incognito mode after the call, it
                // shows the session-expired prompt and goes no further.
                if (CachedData.getBoolean("check_session_expired", false) &&
                        CachedData.isIncognitoMode()) {
                    activity.runOnUiThread(() -> activity.showProgressDialog(false));
                    activity.runOnUiThread(activity::confirmSessionExpired);
                    return;
                }

                // Read again after the connection call instead of reusing the value checked before
                // it.
                boolean isCompleteInfo = CachedData.getBoolean("is_complete_info", false);
                activity.runOnUiThread(() -> {
                    activity.showProgressDialog(false);
                });
                // The custom-fields screen is opened only when the event is connected and info is
                // still incomplete. Otherwise the change is validated anyway.
                if (isEventConnected && !isCompleteInfo) {
                    activity.runOnUiThread(this::gotoCustomFields);
                } else {
                    activity.runOnUiThread(() -> validateToken(token, isPlus));
                }
            }).start();
        }
    }

    private void gotoCustomFields() {
        Intent intent = new Intent(activity, CustomFieldsActivity.class);
        // Started with plain startActivity rather than the payment launcher, so returning from it
        // does not resume the count change; the user must tap plus again.
        startActivity(intent);
    }

    private void prepareTokenDetail() {
        if (!checkLoginStatus()) return;

        // A fresh sum, so the payment extras use the counts as they are now.
        totalQuantity = 0;
        for (Token token: arrToken) {
            if (token.count > 0)
                totalQuantity += token.count;
        }

        String strTokenDetail = "";
        try {
            Map<String, Object> mapToken = new HashMap<>();
            for (Token item: arrToken) {
                // Only tokens with a count are included. For example, token 12 with count 2 and
                // token 15 with count 0 give {"token":{"12":2}}.
                if (item.count == 0) continue;

                mapToken.put(String.valueOf(item.number), item.count);
            }

            JSONObject tokenJson = new JSONObject(mapToken);
            JSONObject itemsObject = new JSONObject();
            itemsObject.put("token", tokenJson);
            strTokenDetail = itemsObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is empty only when building the JSON threw.
        if (StringHelper.isEmpty(strTokenDetail)) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        checkRules(strTokenDetail);
    }

    private void checkRules(final String strTokenDetail) {
        // Picks the rules text by language: Spanish and Portuguese have their own keys, and every
        // other language uses the English one.
        String localCode = StringHelper.getCurrentLanguage();
        String strRules = CachedData.getString("rules_en", "");
        if (localCode.equals("es")) {
            strRules = CachedData.getString("rules_es", "");
        } else if (localCode.equals("pt")) {
            strRules = CachedData.getString("rules_pt", "");
        }
        // Without rules the payment sheet opens directly; with rules it opens only after the user
        // confirms the dialog.
        if (StringHelper.isEmpty(strRules)) {
            choosePaymentType(strTokenDetail);
        } else {
            DialogUtil.AlertRulesDialog(activity, strRules, new NotifyConfirm() {
                @Override
                public void onConfirm(Object obj) {
                    choosePaymentType(strTokenDetail);
                }
            });
        }
    }

    /**
     * Builds a bottom sheet of payment methods, and each choice dismisses it before moving on.
     * Cash is always hidden, card and PayPal follow cached flags, and this code never hides Google
     * Pay.
     */
    private void choosePaymentType(final String detail) {
        LayoutInflater inflater = getLayoutInflater();
        View viewBottomSheet = inflater.inflate(R.layout.layout_choose_payment_type, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(viewBottomSheet);
        dialog.setCancelable(true);
        viewBottomSheet.findViewById(R.id.btn_pay_google).setOnClickListener(view -> {
            dialog.dismiss();
            gotoGooglePayPayment(detail);
        });
        Button btnStripe = viewBottomSheet.findViewById(R.id.btn_pay_card);
        btnStripe.setOnClickListener(view -> {
            dialog.dismiss();
            gotoCardPayment(detail);
        });
        Button btnPayPal = viewBottomSheet.findViewById(R.id.btn_pay_paypal);
        btnPayPal.setOnClickListener(view -> {
            dialog.dismiss();
            getBraintreeClientToken(detail);
        });
        Button btnCash = viewBottomSheet.findViewById(R.id.btn_pay_cash);
        btnCash.setVisibility(View.GONE);

        btnStripe.setVisibility(CachedData.getBoolean("is_stripe", false) ? View.VISIBLE : View.GONE);
        btnPayPal.setVisibility(CachedData.getBoolean("is_paypal", false) ? View.VISIBLE : View.GONE);

        dialog.show();
    }

    /**
     * Fetches the Braintree client token off the main thread for the cached event_id (0 if none),
     * then opens the PayPal screen with it on the UI thread.
     */
    private void getBraintreeClientToken(String detail) {
        activity.showProgressDialog(true);

        new Thread(() -> {
            final String clientToken = ApiClient.getBraintreeClientToken(CachedData.getInt("event_id", 0));
            activity.runOnUiThread(() -> {
                activity.showProgressDialog(false);

                gotoPayPalPayment(clientToken, detail);
            });
        }).start();
    }

    /**
     * All three payment screens get the same amount, JSON detail, quantity and purchase type. Each
     * is started through the launcher, so RESULT_OK leads to the account view.
     */
    private void gotoCardPayment(String detail) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", detail);
        intent.putExtra("totalQuantity", totalQuantity);
        intent.putExtra("purchaseType", "PURCHASE_TOKEN");
        paymentResultLauncher.launch(intent);
    }

    private void gotoPayPalPayment(String braintreeClientToken, String detail) {
        Intent intent = new Intent(activity, PayPalPayActivity.class);
        intent.putExtra("braintreeToken", braintreeClientToken);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", detail);
        intent.putExtra("totalQuantity", totalQuantity);
        intent.putExtra("purchaseType", "PURCHASE_TOKEN");
        paymentResultLauncher.launch(intent);
    }

    private void gotoGooglePayPayment(String detail) {
        Intent intent = new Intent(activity, GooglePayActivity.class);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", detail);
        intent.putExtra("totalQuantity", totalQuantity);
        intent.putExtra("purchaseType", "PURCHASE_TOKEN");
        paymentResultLauncher.launch(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_have_token_code) {
            toggleTokenCode();
        } else if (v.getId() == R.id.btn_apply) {
            // A blank code is refused with a hint. Otherwise the list reloads filtered by that
            // code, which resets every count.
            String entered_code = edtTokenCode.getText().toString();
            if (StringHelper.isEmpty(entered_code)) {
                Toast.makeText(activity, getString(R.string.add_token_code), Toast.LENGTH_SHORT).show();
                return;
            }

            loadData(entered_code);
        } else if (v.getId() == R.id.btn_clear) {
            // Clears the field, flips the panel (closing it when it was open) and reloads without
            // a code.
            edtTokenCode.setText("");
            toggleTokenCode();
            loadData(null);
        } else if (v.getId() == R.id.btn_buy) {
            // A purchase is refused once the current event has expired, even when counts were
            // already chosen.
            if (EventHelper.isCurrentEventExpiration()) {
                Toast.makeText(activity, R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
                return;
            }

            prepareTokenDetail();
        }
    }
}
