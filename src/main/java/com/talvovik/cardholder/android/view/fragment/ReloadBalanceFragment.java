/*
 * Lets the user reload a card balance by picking preset amounts, or link a card for a set amount,
 * and then hands off to a payment screen. onCreateView fills the grid through two server requests.
 * Grid taps change the per-item counts, and getBalance sums them into payAmount. The Buy button
 * then runs this chain: amount limit check, payment type sheet, login and profile checks, building
 * the reload detail JSON, rules confirmation, and finally one of the payment activities.
 * isOpenVoucher picks between reload mode and link-card mode and is read at almost every step. The
 * shared paymentType field carries the chosen method to the step that launches the payment screen.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.EventHelper;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.ReloadAmount;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.view.activity.login.CustomFieldsActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.payment.CashActivity;
import com.talvovik.cardholder.android.view.activity.payment.GooglePayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PayPalPayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PaymentActivity;
import com.talvovik.cardholder.android.view.adapter.ReloadBalanceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReloadBalanceFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ReloadBalanceFragment";

    private MainActivity activity;
    private TextView txtTitle;
    /**
     * Filled by downloadReloadAmounts with amounts already multiplied by 100. The adapter holds
     * this same list, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<ReloadAmount> reloadAmounts;
    /**
     * Shared with the adapter the same way as reloadAmounts; getTokens refills it in place.
     */
    private ArrayList<Token> tokens;
    private LinearLayout llAddBalance, llLinkCard, llChooseMode;
    private TextView txtNoReloadOption, txtDisableOnlineReload;
    private TextView tvCardAmount, tvLinkCard, tvReloadBalance;
    private Button btnBuy;
    private GridView gridReloadBalance;
    private ReloadBalanceAdapter mAdapter;

    /**
     * Sum of amount × count over the grid items, in the same ×100 units as ReloadAmount.amount;
     * rebuilt from zero by each getBalance call.
     */
    private long payAmount;
    /**
     * Amount charged in link-card mode, in ×100 units; set from cache in initVariable and replaced
     * by the card amount dialog.
     */
    private long linkCardAmount;
    /**
     * Mode flag, true for link card and false for reload. It changes the title, the Buy label and
     * enable state, the JSON built in prepareReloadDetail and the amount sent to PaymentActivity.
     */
    private boolean isOpenVoucher;

    /**
     * One launcher serves every online payment screen. A RESULT_OK result resets the selection and
     * moves to the account view; cash and custom fields screens are opened without it, so their
     * results are not handled here.
     */
    private ActivityResultLauncher<Intent> paymentResultLauncher;
    /**
     * checkRules dispatches only on values 1 to 3. Value 4 never reaches it, because the cash
     * button opens CashActivity directly.
     */
    private int paymentType; // 1: google pay, 2: credit card, 3: paypal, 4: cash

    public ReloadBalanceFragment() {

    }

    /**
     * activity is used by almost every method. A fragment the system rebuilds through the empty
     * constructor gets it from its host in onCreateView.
     */
    public ReloadBalanceFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reload_balance, container, false);
        // Replaces any activity passed to the constructor with the current host, so a fragment
        // recreated through the empty constructor still has one before initVariable uses it.
        activity = (MainActivity) requireActivity();

        // Order matters here: initUI needs mAdapter, linkCardAmount and isOpenVoucher from
        // initVariable, and updateView needs the views found by initUI.
        initVariable();
        initUI(view);
        updateView();

        // Both requests start at the same time; each one shows and hides the progress dialog on
        // its own and does not wait for the other.
        downloadReloadAmounts();
        getTokens();

        return view;
    }

    private void initVariable() {
        // Initial mode; when true, initUI also shows the toggle between link card and reload.
        isOpenVoucher = CachedData.getBoolean("is_open_voucher", false);

        paymentType = 0;
        payAmount = 0;
        // The cached value is in whole units and becomes ×100 units here; a cached 50 gives 5000.
        // A zero falls back to max_chip_balance, so a 0 default and a 300 limit give 30000.
        linkCardAmount = CachedData.getInt("link_card_default_amount", 25000) * 100L;
        if (linkCardAmount == 0) {
            linkCardAmount = CachedData.getInt("max_chip_balance", 25000) * 100L;
        }

        reloadAmounts = new ArrayList<>();
        tokens = new ArrayList<>();
        mAdapter = new ReloadBalanceAdapter(activity, reloadAmounts, tokens);

        // Registered here in onCreateView, before the fragment is started, because the Activity
        // Result API only accepts registrations made before that point.
        paymentResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                clearAmounts();
                activity.replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
            }
        });
    }

    private void initUI(View view) {
        gridReloadBalance = view.findViewById(R.id.grid_reload_balance);
        gridReloadBalance.setAdapter(mAdapter);
        gridReloadBalance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are refused while online reload is unavailable, even though updateView
                // already hides the grid in that state.
                if (!CachedData.isOnlineReloadAvailable()) {
                    String eventName = CachedData.getString("event_name", "");
                    DialogUtil.AlertDialog(activity, getString(R.string.error_online_reload, eventName), new NotifyConfirm() {
                        @Override
                        public void onConfirm(Object data) {
                        }
                    });
                    return;
                }

                ReloadAmount reloadAmount = mAdapter.getItem(position);
                // The "other" item asks for a free amount and sets its count to 1. Preset items
                // add one unit per tap, so three taps on a 1000 item give count 3 and 3000 toward
                // payAmount.
                if (reloadAmount.is_other) {
                    askAmount(reloadAmount);
                } else {
                    reloadAmount.count += 1;
                    getBalance();
                }
            }
        });
        gridReloadBalance.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ReloadAmount reloadAmount = mAdapter.getItem(position);
                // A long press clears one item's selection, and for the "other" item also its
                // typed amount. Returning true consumes the press, so no normal click follows it.
                reloadAmount.count = 0;
                if (reloadAmount.is_other) {
                    reloadAmount.amount = 0;
                }
                getBalance();
                return true;
            }
        });
        txtNoReloadOption = view.findViewById(R.id.txt_no_reload_options);
        // Kept invisible until downloadReloadAmounts decides whether any options came back.
        txtNoReloadOption.setVisibility(View.INVISIBLE);

        txtDisableOnlineReload = view.findViewById(R.id.txt_disable_online_reload);
        btnBuy = view.findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(this);
        btnBuy.setText(isOpenVoucher ? R.string.link_card : R.string.reload);
        // Starts disabled; getBalance, called through chooseMode below, sets the real enabled
        // state and label.
        btnBuy.setEnabled(false);

        tvCardAmount = view.findViewById(R.id.txt_card_amount);
        tvCardAmount.setText(StringHelper.getCardAmount(linkCardAmount));
        tvCardAmount.setOnClickListener(this);

        txtTitle = view.findViewById(R.id.txt_title);
        llChooseMode = view.findViewById(R.id.ll_choose_mode);
        llAddBalance = view.findViewById(R.id.ll_add_balance);
        llLinkCard = view.findViewById(R.id.ll_link_card);

        tvLinkCard = view.findViewById(R.id.tv_link_card);
        tvReloadBalance = view.findViewById(R.id.tv_reload_balance);
        tvLinkCard.setOnClickListener(this);
        tvReloadBalance.setOnClickListener(this);

        llChooseMode.setVisibility(isOpenVoucher ? View.VISIBLE : View.GONE);
        // Applies the starting mode and runs getBalance on the still-empty list, which gives
        // payAmount 0 until the downloads fill the grid.
        chooseMode(isOpenVoucher);
    }

    private void updateView() {
        // The grid and the disabled-reload message are mutually exclusive; both follow the same
        // CachedData check.
        txtDisableOnlineReload.setVisibility(CachedData.isOnlineReloadAvailable() ? View.GONE : View.VISIBLE);
        gridReloadBalance.setVisibility(CachedData.isOnlineReloadAvailable() ? View.VISIBLE : View.GONE);

        final String eventName = CachedData.getString("event_name", "");
        txtDisableOnlineReload.setText(getString(R.string.error_online_reload, eventName));
    }

    private void chooseMode(boolean isOpenVoucher) {
        this.isOpenVoucher = isOpenVoucher;
        // The chosen mode is written to the cache, so other code reading is_link_card_selected
        // sees the latest toggle.
        CachedData.setBoolean("is_link_card_selected", isOpenVoucher);

        txtTitle.setText(this.isOpenVoucher ? R.string.link_card : R.string.add_balance);
        llAddBalance.setVisibility(this.isOpenVoucher ? View.INVISIBLE : View.VISIBLE);
        llLinkCard.setVisibility(this.isOpenVoucher ? View.VISIBLE : View.GONE);
        tvLinkCard.setBackgroundResource(
                isOpenVoucher ? R.drawable.btn_round_light_blue : R.drawable.btn_round_light_gray);
        tvLinkCard.setTextColor(getResources().getColor(
                isOpenVoucher ? R.color.black : R.color.grey, activity.getTheme()));
        tvReloadBalance.setBackgroundResource(
                isOpenVoucher ? R.drawable.btn_round_light_gray : R.drawable.btn_round_light_blue);
        tvReloadBalance.setTextColor(getResources().getColor(
                isOpenVoucher ? R.color.grey : R.color.black, activity.getTheme()));

        // Recomputes the total because the Buy label and enable rule depend on the mode as well as
        // the counts.
        getBalance();
    }

    private void showCardAmountInputDlg() {
        View vInput = LayoutInflater.from(activity).inflate(R.layout.dlg_input_amount, null);
        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.DialogTheme)).setView(vInput).setCancelable(false).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText edtAmount = vInput.findViewById(R.id.edt_amount);
        edtAmount.setSelectAllOnFocus(true);

        Button btnConfirm = vInput.findViewById(R.id.btn_confirm);
        Button btnCancel = vInput.findViewById(R.id.btn_cancel);
        btnConfirm.setOnClickListener(v -> {
            try {
                long amount = 0;

                String _amount = edtAmount.getText().toString();
                // Commas are dropped before parsing and the result is turned into ×100 units. For
                // example, "1,234.5" becomes "1234.5" and then round(123450.0) = 123450. Empty
                // input and values that round to zero or below are rejected.
                _amount = _amount.replace(",", "");
                if (_amount.isEmpty()) {
                    amount = 0;
                } else {
                    float fAmount = StringHelper.decodeFloat(_amount);
                    amount = Math.round(100 * fAmount);
                }

                if (amount <= 0) {
                    Toast.makeText(activity, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
                    edtAmount.setText("");
                    return;
                }

                // Only the link-card amount changes here; the grid selection and payAmount stay as
                // they were.
                linkCardAmount = amount;
                tvCardAmount.setText(StringHelper.getCardAmount(linkCardAmount));

                DeviceUtil.closeKeyboard(activity, edtAmount);

                dialog.dismiss();
            } catch (Exception e) {
                DialogUtil.AlertDialog(activity, getString(R.string.error_invalid_amount), new NotifyConfirm() {
                    @Override
                    public void onConfirm(Object data) {
                        edtAmount.setText("");
                    }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        DeviceUtil.showKeyboard(activity, edtAmount);
    }

    private void downloadReloadAmounts() {
        activity.showProgressDialog(true);

        String currentEventUid = CachedData.getString("current_event_uid", "");
        ApiClient.getApiNoneAuthService().getReloadAmounts(currentEventUid).enqueue(new Callback<List<ReloadAmount>>() {
            @Override
            public void onResponse(Call<List<ReloadAmount>> call, Response<List<ReloadAmount>> response) {
                activity.showProgressDialog(false);

                List<ReloadAmount> reloadAmountList = response.body();
                // A successful response with a null body takes the error branch below, the same as
                // an HTTP error.
                if (response.isSuccessful() && reloadAmountList != null) {
                    reloadAmounts.clear();

                    boolean isOtherAmount = false;
                    for (ReloadAmount reloadAmount : reloadAmountList) {
                        // Server amounts and promos come in whole units and are stored ×100 from
                        // here on, so 10 becomes 1000.
                        reloadAmount.amount *= 100;
                        reloadAmount.promo *= 100;
                        reloadAmounts.add(reloadAmount);

                        if (reloadAmount.is_other) {
                            isOtherAmount = true;
                        }
                    }
                    // prepareReloadDetail only has an id to send in link-card mode if some item is
                    // "other". Without one, the mode toggle is hidden and reload mode is forced.
                    if (!isOtherAmount) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                llChooseMode.setVisibility(View.GONE);
                                chooseMode(false);
                            }
                        });
                    }
                    mAdapter.notifyDataSetChanged();

                    // With no options from the server, a single local "other" item is added and
                    // the amount dialog opens at once, so the user can still enter a free amount.
                    if (reloadAmounts.isEmpty()) {
                        txtNoReloadOption.setVisibility(View.INVISIBLE);
                        ReloadAmount reloadAmount = new ReloadAmount();
                        reloadAmount.is_other = true;
                        reloadAmounts.add(reloadAmount);
                        mAdapter.notifyDataSetChanged();
                        askAmount(reloadAmount);
                    } else {
                        txtNoReloadOption.setVisibility(View.GONE);
                    }

                    // Prompts for login right after loading when the app is in incognito mode; the
                    // list itself stays loaded either way.
                    checkLoginStatus();
                } else {
                    String error = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        error = ApiClient.getError(response.errorBody());
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On an error response the fragment drops back to reload mode and
                            // hides the toggle, the same as when no "other" item is returned.
                            llChooseMode.setVisibility(View.GONE);
                            chooseMode(false);
                        }
                    });

                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ReloadAmount>> call, Throwable t) {
                activity.showProgressDialog(false);

                // Cancels the failed call and shows a generic message; the lists keep whatever
                // they held before.
                call.cancel();

                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getTokens() {
        activity.showProgressDialog(true);

        String currentEventUid = CachedData.getString("current_event_uid", "");
        ApiClient.getApiNoneAuthService().getTokens(currentEventUid).enqueue(new Callback<List<Token>>() {
            @Override
            public void onResponse(Call<List<Token>> call, Response<List<Token>> response) {
                activity.showProgressDialog(false);

                List<Token> _tokens = response.body();
                if (response.isSuccessful() && _tokens != null) {
                    tokens.clear();
                    // The adapter receives tokens alongside the amounts; a failed load leaves the
                    // previous tokens in place.
                    tokens.addAll(_tokens);
                    mAdapter.notifyDataSetChanged();
                } else {
                    String error = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        error = ApiClient.getError(response.errorBody());
                    }

                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Token>> call, Throwable t) {
                activity.showProgressDialog(false);

                call.cancel();

                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same input dialog and parsing as showCardAmountInputDlg, but the result goes to the given
     * "other" item instead of linkCardAmount.
     */
    private void askAmount(final ReloadAmount reloadAmount) {
        View vInput = LayoutInflater.from(activity).inflate(R.layout.dlg_input_amount, null);
        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.DialogTheme)).setView(vInput).setCancelable(false).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText edtAmount = vInput.findViewById(R.id.edt_amount);
        edtAmount.setSelectAllOnFocus(true);

        Button btnConfirm = vInput.findViewById(R.id.btn_confirm);
        Button btnCancel = vInput.findViewById(R.id.btn_cancel);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long amount = 0;

                    String _amount = edtAmount.getText().toString();
                    _amount = _amount.replace(",", "");
                    if (_amount.isEmpty()) {
                        amount = 0;
                    } else {
                        float fAmount = StringHelper.decodeFloat(_amount);
                        amount = Math.round(100 * fAmount);
                    }

                    if (amount <= 0) {
                        Toast.makeText(activity, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
                        edtAmount.setText("");
                        return;
                    }

                    // The long amount is narrowed to int to fit ReloadAmount.amount; the count is
                    // fixed at 1 because an "other" item adds its amount only once.
                    reloadAmount.amount = (int) amount;
                    reloadAmount.promo = reloadAmount.amount * reloadAmount.promo;
                    reloadAmount.count = 1;
                    // Recomputed before the dialog closes, so the Buy label already shows the new
                    // total.
                    getBalance();

                    DeviceUtil.closeKeyboard(activity, edtAmount);

                    dialog.dismiss();
                } catch (Exception e) {
                    DialogUtil.AlertDialog(activity, getString(R.string.error_invalid_amount), new NotifyConfirm() {
                        @Override
                        public void onConfirm(Object data) {
                            edtAmount.setText("");
                        }
                    });
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        DeviceUtil.showKeyboard(activity, edtAmount);
    }

    /**
     * Sums amount × count over items with a positive count. For example, 1000 × 2 plus 500 × 1
     * gives payAmount 2500. The product is done in long so large counts do not overflow int.
     */
    private void getBalance() {
        payAmount = 0;

        for (ReloadAmount reloadAmount : reloadAmounts) {
            if (reloadAmount.count > 0) {
                payAmount += (long) reloadAmount.amount * reloadAmount.count;
            }
        }

        mAdapter.notifyDataSetChanged();

        // In link-card mode the button is always enabled; in reload mode it needs a positive total
        // and online reload to be available.
        btnBuy.setEnabled(isOpenVoucher || (payAmount > 0 && CachedData.isOnlineReloadAvailable()));
        btnBuy.setText(isOpenVoucher ? getString(R.string.link_card) : String.format(getString(R.string.reload_s), StringHelper.getPACurrencySmall(payAmount)));
    }

    /**
     * Runs after a payment returns RESULT_OK. It zeroes every count and each "other" amount, then
     * recomputes, which brings payAmount back to 0.
     */
    private void clearAmounts() {
        if (reloadAmounts.isEmpty()) {
            return;
        }

        for (ReloadAmount reloadAmount : reloadAmounts) {
            reloadAmount.count = 0;
            if (reloadAmount.is_other) {
                reloadAmount.amount = 0;
            }
        }

        mAdapter.notifyDataSetChanged();

        getBalance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Buy goes through different checks per mode: link card skips the balance limit and the
        // payment type sheet and always pays by card.
        if (v.getId() == R.id.btn_buy) {
            if (isOpenVoucher) {
                linkCard();
            } else {
                checkReloadAmount();
            }
        } else if (v.getId() == R.id.tv_link_card) {
            chooseMode(true);
        } else if (v.getId() == R.id.tv_reload_balance) {
            chooseMode(false);
        } else if (v.getId() == R.id.txt_card_amount) {
            showCardAmountInputDlg();
        }
    }

    private void checkReloadAmount() {
        // The cached limit is in whole units and becomes ×100 units to compare with the chip
        // balance. With a limit of 250, a balance of 20000 plus a payAmount of 6000 gives 26000,
        // which is over 25000 and blocks the reload.
        long max_chip_balance = CachedData.getInt("max_chip_balance", 25000) * 100L;
        if (ChipData.getInstance().balance + payAmount > max_chip_balance) {
            // The limit is shown in the message in display form; after the alert the flow stops,
            // and the selection stays as it is.
            String msg = StringHelper.getCurrencySmall(max_chip_balance).toString();
            msg = String.format(getString(R.string.msg_exceeds_balance_limit), msg);
            DialogUtil.AlertDialog(activity, msg);
            return;
        }

        choosePaymentType();
    }

    private void choosePaymentType() {
        View view = getLayoutInflater().inflate(R.layout.layout_choose_payment_type, null);

        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        Button btnPayGoogle = view.findViewById(R.id.btn_pay_google);
        btnPayGoogle.setOnClickListener(v -> {
            dialog.dismiss();

            // check event date expired
            if (EventHelper.isCurrentEventExpiration()) {
                // Each online method checks event expiry first, and only then records the chosen
                // paymentType.
                Toast.makeText(getContext(), R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
                return;
            }

            paymentType = 1;
            checkCustomFields();
        });

        Button btnPayCard = view.findViewById(R.id.btn_pay_card);
        btnPayCard.setOnClickListener(v -> {
            dialog.dismiss();

            // check event date expired
            if (EventHelper.isCurrentEventExpiration()) {
                Toast.makeText(getContext(), R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
                return;
            }

            paymentType = 2;
            checkCustomFields();
        });

        Button btnPayPayPal = view.findViewById(R.id.btn_pay_paypal);
        btnPayPayPal.setOnClickListener(v -> {
            dialog.dismiss();

            // check event date expired
            if (EventHelper.isCurrentEventExpiration()) {
                Toast.makeText(getContext(), R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
                return;
            }

            paymentType = 3;
            checkCustomFields();
        });

        Button btnPayCash = view.findViewById(R.id.btn_pay_cash);
        // Cash skips the expiry, login and custom field checks. It opens CashActivity without the
        // amounts, outside the result launcher.
        btnPayCash.setOnClickListener(v -> {
            dialog.dismiss();

            paymentType = 4;
            gotoCash();
        });

        // Google Pay is always offered; card, PayPal and cash each show only when their cached
        // flag is true.
        btnPayCard.setVisibility(CachedData.getBoolean("is_stripe", false) ? View.VISIBLE : View.GONE);
        btnPayPayPal.setVisibility(CachedData.getBoolean("is_paypal", false) ? View.VISIBLE : View.GONE);
        btnPayCash.setVisibility(CachedData.getBoolean("is_cash", false) ? View.VISIBLE : View.GONE);

        dialog.show();
    }

    private void linkCard() {
        if (EventHelper.isCurrentEventExpiration()) {
            Toast.makeText(getContext(), R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
            return;
        }

        // Link-card mode always uses card payment, so gotoCardPayment sends linkCardAmount instead
        // of payAmount.
        paymentType = 2;
        checkCustomFields();
    }

    private void prepareReloadDetail() {
        // Login is checked again here because checkCustomFields can reach this method from a
        // background thread after the user state has changed.
        if (!checkLoginStatus()) {
            return;
        }

        if (!CachedData.getBoolean("event_reload_allowed", false)) {
            Toast.makeText(activity, R.string.msg_online_reload_disabled, Toast.LENGTH_SHORT).show();
            return;
        }

        String reloadDetail = "";
        try {
            Map<String, Integer> balanceMap = new HashMap<>();
            // In link-card mode only the first "other" item's id is sent, mapped to
            // linkCardAmount. If the list has no such item, balance is an empty object.
            if (isOpenVoucher) {
                for (ReloadAmount reloadAmount : reloadAmounts) {
                    if (reloadAmount.is_other) {
                        balanceMap.put(String.valueOf(reloadAmount.id), (int) linkCardAmount);
                        break;
                    }
                }
            } else {
                for (ReloadAmount reloadAmount : reloadAmounts) {
                    // In reload mode, unselected items are skipped. Preset items map id to count,
                    // and "other" items map id to amount in ×100 units, so preset id 3 tapped
                    // twice and other id 7 at 1500 give {"balance":{"3":2,"7":1500}}.
                    if (reloadAmount.count == 0) {
                        continue;
                    }

                    if (reloadAmount.is_other) {
                        balanceMap.put(String.valueOf(reloadAmount.id), reloadAmount.amount);
                    } else {
                        balanceMap.put(String.valueOf(reloadAmount.id), reloadAmount.count);
                    }
                }
            }

            JSONObject balanceObject = new JSONObject(balanceMap);

            JSONObject object = new JSONObject();
            object.put("balance", balanceObject);

            reloadDetail = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // reloadDetail stays empty only if building the JSON threw, since any successful build
        // produces at least {"balance":{}}.
        if (StringHelper.isEmpty(reloadDetail)) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        checkRules(reloadDetail);
    }

    private void checkRules(final String strReloadDetail) {
        // Spanish and Portuguese get their own rules text; every other language uses the English
        // text.
        String lang = StringHelper.getCurrentLanguage();
        String rules = CachedData.getString("rules_en", "");
        if (lang.equals("es")) {
            rules = CachedData.getString("rules_es", "");
        } else if (lang.equals("pt")) {
            rules = CachedData.getString("rules_pt", "");
        }
        // With no rules text the payment opens directly; otherwise it opens only after the user
        // confirms the rules dialog.
        if (StringHelper.isEmpty(rules)) {
            if (paymentType == 2) {
                gotoCardPayment(strReloadDetail);
            } else if (paymentType == 3) {
                getBraintreeClientToken(strReloadDetail);
            } else if (paymentType == 1) {
                gotoGooglePayPayment(strReloadDetail);
            }
            return;
        }

        DialogUtil.AlertRulesDialog(activity, rules, new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {
                if (paymentType == 2) {
                    gotoCardPayment(strReloadDetail);
                } else if (paymentType == 3) {
                    getBraintreeClientToken(strReloadDetail);
                } else if (paymentType == 1) {
                    gotoGooglePayPayment(strReloadDetail);
                }
            }
        });
    }

    private void getBraintreeClientToken(String reloadDetail) {
        activity.showProgressDialog(true);

        // get Braintree client token
        Thread thread = new Thread(() -> {
            int event_id = CachedData.getInt("event_id", 0);
            final String braintreeClientToken = ApiClient.getBraintreeClientToken(event_id);

            activity.runOnUiThread(() -> {
                activity.showProgressDialog(false);

                gotoPayPalPayment(braintreeClientToken, reloadDetail);
            });
        });
        thread.start();
    }

    private void gotoCardPayment(String reloadDetail) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        // The amount depends on the mode, while the PayPal and Google Pay screens always receive
        // payAmount.
        intent.putExtra("payAmount", isOpenVoucher ? linkCardAmount : payAmount);
        intent.putExtra("reloadDetail", reloadDetail);
        intent.putExtra("purchaseType", "PURCHASE_BALANCE");
        intent.putExtra("isOpenVoucher", isOpenVoucher);
        paymentResultLauncher.launch(intent);
    }

    private void gotoPayPalPayment(String braintreeToken, String reloadDetail) {
        Intent intent = new Intent(activity, PayPalPayActivity.class);
        intent.putExtra("braintreeToken", braintreeToken);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", reloadDetail);
        intent.putExtra("purchaseType", "PURCHASE_BALANCE");
        paymentResultLauncher.launch(intent);
    }

    private void gotoGooglePayPayment(String reloadDetail) {
        Intent intent = new Intent(activity, GooglePayActivity.class);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", reloadDetail);
        intent.putExtra("purchaseType", "PURCHASE_BALANCE");
        paymentResultLauncher.launch(intent);
    }

    private void gotoCash() {
        startActivity(new Intent(activity, CashActivity.class));
    }

    private boolean checkLoginStatus() {
        // Incognito users are stopped with a prompt whose confirm goes to login; callers end their
        // flow when this returns false.
        if (CachedData.isIncognitoMode()) {
            DialogUtil.ConfirmDialog(activity, getString(R.string.msg_login_required),
                    new NotifyConfirm() {
                        @Override
                        public void onConfirm(Object data) {
                            activity.gotoLogin();
                        }
                    }, false);
            return false;
        }

        return true;
    }

    private void checkCustomFields() {
        if (!checkLoginStatus()) {
            return;
        }

        // A cached complete profile goes straight on; otherwise the event connection runs on a
        // worker thread before deciding.
        if (CachedData.getBoolean("is_complete_info", false)) {
            prepareReloadDetail();
        } else {
            activity.showProgressDialog(true);
            // check event connection, then re-read the cached profile state
            Thread thread = new Thread(() -> {
                // get event connection
                boolean isConnected = ApiClient.getEventConnection();

                // check session expiration
                if (CachedData.getBoolean("check_session_expired", false)) {
                    // If the session-expired flag is set and the user is now incognito, the
                    // progress dialog is hidden and the session-expired prompt replaces the
                    // payment flow.
                    if (CachedData.isIncognitoMode()) {
                        activity.runOnUiThread(() -> activity.showProgressDialog(false));
                        activity.runOnUiThread(activity::confirmSessionExpired);
                        return;
                    }
                }

                // Read after getEventConnection has returned, so the decision uses the cache state
                // at that moment rather than the earlier check.
                final boolean isCompleteInfo = CachedData.getBoolean("is_complete_info", false);
                activity.runOnUiThread(() -> {
                    activity.showProgressDialog(false);
                });

                // Only a connected check with an incomplete profile leads to custom fields; if the
                // connection fails, the flow goes on to prepareReloadDetail anyway.
                if (isConnected) {
                    if (!isCompleteInfo) {
                        activity.runOnUiThread(this::gotoCustomFields);
                    } else {
                        activity.runOnUiThread(this::prepareReloadDetail);
                    }
                } else {
                    activity.runOnUiThread(this::prepareReloadDetail);
                }
            });
            thread.start();
        }
    }

    private void gotoCustomFields() {
        // Opened without the result launcher, so the payment flow does not resume on return; the
        // user has to press Buy again.
        startActivity(new Intent(activity, CustomFieldsActivity.class));
    }
}
