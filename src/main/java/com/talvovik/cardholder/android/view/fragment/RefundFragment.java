/*
 * Shows the card's refund screen and drives it through a fixed chain of calls. onCreateView fills
 * the event header and banner pager from cached data, then checkStripeRefund asks the server
 * whether this chip can be refunded automatically and always continues to getEventConfig.
 * getEventConfig fetches event info on a background thread and calls updateView on the main
 * thread. updateView reads the cached refund settings, computes the fee and refundable amount, and
 * enables the buttons. The amounts held in the fields are what the click handlers later send:
 * either a Stripe auto-refund, a RequestRefundActivity launch, or a donation, each of which may
 * store a local Transaction and update ChipData.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.BannerImage;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.DonationResponse;
import com.talvovik.cardholder.android.model.StripeRefundResponse;
import com.talvovik.cardholder.android.model.StripeRefundValidation;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.refund.InvoiceActivity;
import com.talvovik.cardholder.android.view.activity.refund.RequestRefundActivity;
import com.talvovik.cardholder.android.view.adapter.BannerImageAdapter;
import com.talvovik.cardholder.android.view.dialog.DChipBannerImgDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Clicks on the banner card and the three action buttons all come through onClick.
 */
public class RefundFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "RefundFragment";
    private MainActivity activity;

    /**
     * Parsed from cached JSON in updateBanners; images and links are filled in parallel, one entry
     * per banner, so a pager position indexes both lists.
     */
    private ArrayList<BannerImage> bannerImages;
    private ArrayList<String> images, links;
    private LoopingViewPager bannerPager;
    private Button btnRequestRefund, btnDonation, btnInvoice;
    private TextView txtReloadBalance;
    private TextView txtSaleBalance;
    private TextView txtRemainedBalance;
    private TextView txtRefundFee;
    private TextView txtRefundableBalance;
    private TextView txtRefundRequestPeriod, txtRefundPeriod;
    private TextView txtTimezone;

    /**
     * dChipId is read once for display; checkStripeRefund and the request builders read the id
     * again from DeviceUtil.
     */
    private String dChipId, refundRequestStartDate, refundRequestEndDate, refundStartDate, refundEndDate, timezone;
    /**
     * Both are set by updateView in the same units as the chip balance, and both are passed to
     * RequestRefundActivity.
     */
    private long refundableBalance, refundFee;
    /**
     * The lower of the chip balance and the rule-limited reload total, before the fee is taken
     * off.
     */
    private long refundAvailableBalance;
    private long balance;
    /**
     * Copied from cached event config in updateView; any one of them stops the refund calculation
     * before the buttons are enabled.
     */
    private boolean isRefundable, isNotActivated, isOnlyOnsiteRefund, isRefundEnded;
    /**
     * Set only by a successful checkStripeRefund response, otherwise it keeps its default of
     * false; it chooses the path taken in checkRequestRefund.
     */
    private boolean canBeRefundByStripe;
    private boolean isInvoice;
    private String donationOrganization;

    private ActivityResultLauncher<Intent> refundIntentResultLauncher;

    /**
     * The system rebuilds the fragment through this constructor; onCreateView then takes activity
     * from the host.
     */
    public RefundFragment (){

    }
    /**
     * The activity stored here is overwritten by requireActivity() in onCreateView.
     */
    public RefundFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refund, container, false);
        // The cast throws ClassCastException if the host is not a MainActivity.
        activity = (MainActivity) requireActivity();
        // initVariable must come first because initUI displays dChipId and updateBanners fills the
        // lists it creates; checkStripeRefund comes last because its callbacks use the views
        // initUI finds.
        initVariable();
        initUI(view);
        checkStripeRefund();
        return view;
    }

    private void initVariable() {
        bannerImages = new ArrayList<>();
        images = new ArrayList<>();
        links = new ArrayList<>();
        dChipId = DeviceUtil.getEventDChipId();

        timezone = "";
        isRefundable = false;
        isNotActivated = false;
        isOnlyOnsiteRefund = false;
        isRefundEnded = false;
        refundRequestStartDate = "";
        refundRequestEndDate = "";
        refundStartDate = "";
        refundEndDate = "";
        refundableBalance = 0;
        refundFee = 0;
        balance = 0;
        isInvoice = false;
        donationOrganization = "";

        // Receives the result of RequestRefundActivity: RESULT_OK switches the main activity to
        // the account view, and any other code leaves this screen as it is.
        refundIntentResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        activity.replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
                    }
                });
    }

    private void initUI(View view) {
        CardView cvBanners = view.findViewById(R.id.cv_banner);
        cvBanners.setOnClickListener(this);
        bannerPager = view.findViewById(R.id.banner_pager);

        TextView txtEventName = view.findViewById(R.id.txt_event_name);
        TextView txtEventDate = view.findViewById(R.id.txt_event_date);
        TextView txtNFCId = view.findViewById(R.id.txt_dchip_id);

        txtEventName.setText(CachedData.getString("event_name", ""));
        txtEventDate.setText(TimeHelper.getRefundDate(CachedData.getString("event_date", ""), CachedData.getString("timezone", "")));
        txtNFCId.setText(dChipId);

        txtReloadBalance = view.findViewById(R.id.txt_reload_balance);
        txtSaleBalance = view.findViewById(R.id.txt_sale_balance);
        txtRemainedBalance = view.findViewById(R.id.txt_remained_balance);
        txtRefundFee = view.findViewById(R.id.txt_refund_fee);
        txtRefundableBalance = view.findViewById(R.id.txt_refundable_balance);

        txtRefundRequestPeriod = view.findViewById(R.id.txt_refund_request_period);
        txtRefundPeriod = view.findViewById(R.id.txt_refund_period);
        txtTimezone = view.findViewById(R.id.txt_timezone);

        LinearLayout layoutRefundStatus = view.findViewById(R.id.layout_refund_status);
        // This layout is hidden here and never shown again anywhere in this class.
        layoutRefundStatus.setVisibility(View.GONE);

        btnInvoice = view.findViewById(R.id.btn_invoice);
        btnInvoice.setOnClickListener(this);
        // Invoice and donation stay hidden and the request button stays disabled until updateView
        // reaches its end, so a click cannot act on the zero amounts set in initVariable.
        btnInvoice.setVisibility(View.GONE);

        btnDonation = view.findViewById(R.id.btn_donation);
        btnDonation.setOnClickListener(this);
        btnDonation.setVisibility(View.GONE);

        btnRequestRefund = view.findViewById(R.id.btn_request_refund);
        btnRequestRefund.setOnClickListener(this);
        btnRequestRefund.setEnabled(false);
        txtRefundRequestPeriod.setText("");
        txtRefundPeriod.setText("");
        txtTimezone.setText("");

        updateBanners();
    }

    private void updateBanners() {
        if (activity == null) {
            return;
        }

        images.clear();
        links.clear();

        try {
            Gson gson = new Gson();
            // With nothing cached, Gson returns null for the default "", the loop then throws, and
            // the catch leaves the pager without an adapter.
            bannerImages = gson.fromJson(CachedData.getString("dchip_banners_with_link", ""), new TypeToken<List<BannerImage>>(){}.getType());

            for (BannerImage image : bannerImages) {
                // Empty strings keep both lists aligned: a banner with an image but no link still
                // gets a "" entry, so a click on it falls through to the dialog.
                images.add(StringHelper.isEmpty(image.image) ? "" : image.image);
                links.add(StringHelper.isEmpty(image.link) ? "" : image.link);
            }

            BannerImageAdapter bannerImageAdapter = new BannerImageAdapter(activity, images, true);
            bannerImageAdapter.setOnItemClickListener(this::onBannerClicked);
            bannerPager.setAdapter(bannerImageAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position comes from the adapter, or is 0 for the card itself; if the index is out of
     * range or the link is empty, the banner dialog is shown instead.
     */
    private void onBannerClicked(int position) {
        if (links.size() > position) {
            if (!StringHelper.isEmpty(links.get(position))) {
                // Opens the link in whatever app handles ACTION_VIEW for that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position)));
                startActivity(intent);
                return;
            }
        }

        showBannerImageDialog();
    }

    public void showBannerImageDialog() {
        if (activity == null) {
            return;
        }

        // Keyed on a different cached entry than the pager; when that list is empty, the click
        // does nothing.
        if (!CachedData.getArray("dchip_banner_list").isEmpty()) {
            DChipBannerImgDialog dChipBannerImgDialog = new DChipBannerImgDialog(activity);
            dChipBannerImgDialog.show();
        }
    }

    /***
     * Check Stripe Refund
     */
    private void checkStripeRefund() {
        int eventId = CachedData.getInt("event_id", 0);
        // Without a cached event id the method returns before getEventConfig, so updateView never
        // runs and the request button stays disabled.
        if (eventId < 1) {
            return;
        }

        String dChipId = DeviceUtil.getEventDChipId();
        activity.showProgressDialog(true);
        Call<StripeRefundValidation> call = ApiClient.getService().canBeRefundedByStripe(eventId, dChipId);
        call.enqueue(new Callback<StripeRefundValidation>() {
            @Override
            public void onResponse(@NonNull Call<StripeRefundValidation> call, @NonNull Response<StripeRefundValidation> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        StripeRefundValidation stripeRefundValidation = response.body();
                        // An automatic refund needs three things: the server flag, a positive
                        // transfer amount, and a server total that equals the local chip balance.
                        // For example, a server total of 5000 against a local balance of 4800
                        // gives false, and the request then goes through RequestRefundActivity.
                        canBeRefundByStripe = stripeRefundValidation.refund_validation_by_stripe &&
                                stripeRefundValidation.amount_to_transfer > 0 &&
                                stripeRefundValidation.total_balance == ChipData.getInstance().balance;
                    }
                }

                // get event config
                getEventConfig();
            }

            @Override
            public void onFailure(@NonNull Call<StripeRefundValidation> call, @NonNull Throwable t) {
                activity.showProgressDialog(false);
                t.printStackTrace();
                call.cancel();

                // get event config
                getEventConfig();
            }
        });
    }

    /***
     * Get Event Config
     */
    private void getEventConfig() {
        activity.showProgressDialog(true);
        // getEventInfo runs synchronously on this new thread; only after it returns does
        // runOnUiThread bring updateView back to the main thread, where the views may be touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // event info
                ApiClient.getEventInfo();

                // ui update
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showProgressDialog(false);
                        updateView();
                    }
                });
            }
        }).start();
    }

    /**
     * Rereads everything from the cache on each call; it runs after the screen loads and again
     * after a donation succeeds.
     */
    private void updateView() {
        balance = 0;
        donationOrganization = "";

        timezone = CachedData.getString("timezone", "");
        isRefundable = CachedData.getBoolean("is_refund", false);
        isOnlyOnsiteRefund = CachedData.getBoolean("only_onsite_refund", false);
        isNotActivated = CachedData.getBoolean("not_activated", false);
        isRefundEnded = CachedData.getBoolean("is_ended", false);
        refundRequestStartDate = CachedData.getString("initial_rr", "");
        refundRequestEndDate = CachedData.getString("final_rr", "");
        refundStartDate = CachedData.getString("initial_rp", "");
        refundEndDate = CachedData.getString("final_rp", "");
        donationOrganization = CachedData.getString("donation_organization_name", "");
        isInvoice = CachedData.getBoolean("is_invoice", false);

        txtRefundRequestPeriod.setText(TimeHelper.getRefundDateRange(refundRequestStartDate, timezone) + " - " + TimeHelper.getRefundDateRange(refundRequestEndDate, timezone));
        txtRefundPeriod.setText(TimeHelper.getRefundDateRange(refundStartDate, timezone) + " - " + TimeHelper.getRefundDateRange(refundEndDate, timezone));
        txtTimezone.setText(timezone);

        // reloadBalance is displayed as-is at 343 and is then reused as the rule-limited amount
        // below.
        long reloadBalance = DBManager.getInstance().getTotalReloadBalance();
        long saleBalance = DBManager.getInstance().getTotalSaleBalance();
        balance = ChipData.getInstance().balance;

        // The gates run in order, and the first one that matches shows its toast and returns.
        // Balances stay blank and the buttons stay as initUI left them.
        if (!isRefundable || StringHelper.isEmpty(refundRequestStartDate) || StringHelper.isEmpty(refundRequestEndDate)) {
            Toast.makeText(activity, R.string.error_refund_event_setup, Toast.LENGTH_SHORT).show();
            return;
        }

        // not activated
        if (isNotActivated) {
            Toast.makeText(activity, R.string.error_refund_not_activated, Toast.LENGTH_SHORT).show();
            return;
        }

        // refund ended
        if (isRefundEnded) {
            Toast.makeText(activity, R.string.error_refund_ended, Toast.LENGTH_SHORT).show();
            return;
        }

        // check onsite only refund
        if (isOnlyOnsiteRefund) {
            Toast.makeText(activity, R.string.error_refund_onsite_only, Toast.LENGTH_SHORT).show();
            return;
        }

        txtReloadBalance.setText(StringHelper.getCurrencySmall(reloadBalance));
        txtSaleBalance.setText(StringHelper.getCurrencySmall(saleBalance));
        txtRemainedBalance.setText(StringHelper.getCurrencySmall(balance));

        refundFee = 0;
        // Refund available balance
        if (CachedData.getBoolean("allow_refund_rule_to_online", false)) {
            boolean isMinConsume = CachedData.getBoolean("refund_min_consume_enabled", false);
            boolean isMax = CachedData.getBoolean("refund_max_enabled", false);

            if (isMinConsume) {
                int minConsumePercent = CachedData.getInt("refund_min_consume_percent", 0);
                // Cached amounts are multiplied by 100 before being compared with the balances;
                // the same scaling applies to the max amount and the fee amount.
                int minConsumeAmount = CachedData.getInt("refund_min_consume_amount", 0) * 100;

                if (minConsumePercent > 0 && minConsumeAmount == 0) {
                    // E.g. a reload total of 10000 with 20 percent gives 10000*80/100 = 8000.
                    reloadBalance = reloadBalance * (100 - minConsumePercent) / 100;
                } else if (minConsumePercent == 0 && minConsumeAmount > 0) {
                    // E.g. 10000 minus an amount of 30 (3000) gives 7000. The result can fall
                    // below zero, in which case refundableBalance ends up at or below 0 and
                    // checkRequestRefund refuses.
                    reloadBalance = reloadBalance - minConsumeAmount;
                } else if (minConsumePercent > 0 && minConsumeAmount > 0) {
                    // The local balance shadows the field; the smaller result wins. With 20
                    // percent and 30 it is min(8000, 7000) = 7000.
                    long balance = reloadBalance * (100 - minConsumePercent) / 100;
                    reloadBalance = reloadBalance - minConsumeAmount;
                    if (balance <= reloadBalance) {
                        reloadBalance = balance;
                    }
                } else {
                    // With neither value set, the chip balance is used.
                    reloadBalance = balance;
                }
            } else if (isMax) {
                int maxPercent = CachedData.getInt("refund_max_percent", 0);
                int maxAmount = CachedData.getInt("refund_max_amount", 0) * 100;

                if (maxPercent > 0 && maxAmount == 0) {
                    // E.g. 50 percent of 10000 gives 5000.
                    reloadBalance = reloadBalance * maxPercent / 100;
                } else if (maxPercent == 0 && maxAmount > 0) {
                    reloadBalance = maxAmount;
                } else if (maxPercent > 0 && maxAmount > 0) {
                    // The smaller result wins: 50 percent and 40 give min(5000, 4000) = 4000.
                    long balance = reloadBalance * maxPercent / 100;
                    reloadBalance = maxAmount;
                    if (balance < reloadBalance) {
                        reloadBalance = balance;
                    }
                } else {
                    reloadBalance = balance;
                }
            }
        } else {
            reloadBalance = balance;
        }

        // E.g. a chip balance of 3000 against a rule amount of 4000 leaves 3000 available.
        refundAvailableBalance = (balance > reloadBalance) ? reloadBalance : balance;
        // Calculate original fee and refund fee
        int refundFeePercent = CachedData.getInt("refund_fee_percent", 0);
        int refundFeeAmount = CachedData.getInt("refund_fee_amount", 0);

        // A percentage beats the fixed fee. E.g. 3000 at 5 percent gives 150; with no percentage,
        // a fixed amount of 2 gives 200.
        if (refundFeePercent > 0) {
            refundFee = refundAvailableBalance * refundFeePercent / 100;
        } else {
            refundFee = refundFeeAmount * 100;
        }
        txtRefundFee.setText(StringHelper.getCurrencySmall(refundFee));

        // E.g. 3000 - 150 = 2850; a fixed fee larger than the available amount makes this
        // negative.
        refundableBalance = refundAvailableBalance - refundFee;
        txtRefundableBalance.setText(StringHelper.getCurrencySmall(refundableBalance));

        btnInvoice.setVisibility(isInvoice ? View.VISIBLE : View.GONE);
        // Donation is offered only with a positive chip balance and a named organization.
        btnDonation.setVisibility(balance <= 0 || StringHelper.isEmpty(donationOrganization) ? View.GONE : View.VISIBLE);
        btnRequestRefund.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }

        if (v.getId() == R.id.cv_banner) {
            // A tap on the card acts like a tap on the first banner.
            onBannerClicked(0);
        } else if (v.getId() == R.id.btn_request_refund) {
            checkRequestRefund();
        } else if (v.getId() == R.id.btn_donation) {
            checkDonation();
        } else if (v.getId() == R.id.btn_invoice) {
            gotoInvoice();
        }
    }

    private void checkRequestRefund() {
        // Also catches a refundableBalance left at 0 because updateView returned early or never
        // ran.
        if (refundableBalance <= 0) {
            Toast.makeText(activity, "No available balance to refund.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (canBeRefundByStripe) {
            // automatically refund
            stripeRefund();
        } else {
            Intent intent = new Intent(activity, RequestRefundActivity.class);
            // Both extras are passed as long values.
            intent.putExtra("refundableBalance", refundableBalance);
            intent.putExtra("refundFee", refundFee);
            refundIntentResultLauncher.launch(intent);
        }
    }

    /***
     * Refund By Stripe
     */
    private void stripeRefund() {
        int eventId = CachedData.getInt("event_id", 0);
        // The same event-id guard as in checkStripeRefund.
        if (eventId < 1) {
            return;
        }

        String dChipId = DeviceUtil.getEventDChipId();
        activity.showProgressDialog(true);

        // prepare req data
        JSONObject data = new JSONObject();
        try {
            data.put("event_id", eventId);
            data.put("dchip_id", dChipId);
            data.put("workflow_type", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // JSON errors are only logged, and the body is sent with whatever fields were put.
        RequestBody body = RequestBody.create(data.toString(), ApiClient.MEDIA_TYPE);
        Call<StripeRefundResponse> call = ApiClient.getService().dChipAutoRefundStripe(body);
        call.enqueue(new Callback<StripeRefundResponse>() {
            @Override
            public void onResponse(@NonNull Call<StripeRefundResponse> call, @NonNull Response<StripeRefundResponse> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body() != null) {
                        StripeRefundResponse stripeRefundResponse = response.body();
                        // A non-positive transfer returns after the progress dialog is hidden,
                        // with no message and no local transaction.
                        if (stripeRefundResponse.amount_to_transfer <= 0) {
                            return;
                        }
                        // Records the refund locally, using the balance returned by the server. It
                        // is stored and applied to ChipData before the success dialog appears.
                        Transaction transaction = new Transaction();
                        transaction.event_id = CachedData.getInt("event_id", 0);
                        transaction.uid = DeviceUtil.getUUID();
                        transaction.trans_number = "000000000";
                        transaction.type = Transaction.TYPE_REFUND;
                        transaction.payment_type = Transaction.PAYMENT_TYPE_NONE;
                        transaction.status = 1;
                        transaction.balance = stripeRefundResponse.balance;
                        transaction.promo = 0;
                        transaction.token_detail = "";
                        transaction.nfc_id = DeviceUtil.getEventDChipId();
                        transaction.dev_mac = "talvovik";
                        transaction.operator_name = "00:00:00:00:00:00";

                        // update transaction
                        DBManager.getInstance().addTransaction(transaction);
                        ChipData.getInstance().updateByTransaction(transaction, false);

                        DialogUtil.AlertDialog(activity, activity.getString(R.string.msg_refund_succeeded), new NotifyConfirm() {
                            @Override
                            public void onConfirm(Object object) {
                                // Confirming the success dialog leaves for the account view.
                                activity.replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT);
                            }
                        });
                    }
                } else {
                    // For an unsuccessful response, the message comes from ApiClient.getError when
                    // there is an error body; otherwise the generic string is shown.
                    String errorMessage = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        errorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<StripeRefundResponse> call, @NonNull Throwable t) {
                activity.showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkDonation() {
        // The dialog receives the organization name and the current chip balance; the cast below
        // requires it to pass back a Long.
        DialogUtil.InputDonationAmountDialog(activity, donationOrganization, balance, new NotifyConfirm() {
            @Override
            public void onConfirm(Object object) {
                long donationAmount = (long) object;

                activity.showProgressDialog(true);

                // prepare req data
                JSONObject data = new JSONObject();
                try {
                    data.put("event_id", CachedData.getInt("event_id", 0));
                    data.put("nfc_id", DeviceUtil.getEventDChipId());
                    data.put("amount", donationAmount);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RequestBody body = RequestBody.create(data.toString(), ApiClient.MEDIA_TYPE);
                // Donations use the refund service, not the main service used by the Stripe calls.
                Call<DonationResponse> call = ApiClient.getRefundService().donates(body);

                call.enqueue(new Callback<DonationResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<DonationResponse> call, @NonNull Response<DonationResponse> response) {
                        activity.showProgressDialog(false);

                        if (response.isSuccessful() && response.body() != null) {
                            DonationResponse donationResponse = response.body();

                            // Fills the transaction from the server response. After it is stored
                            // and applied to ChipData, updateView recomputes the amounts and hides
                            // the donation button if the balance reaches 0.
                            Transaction transaction = new Transaction();
                            transaction.event_id = CachedData.getInt("event_id", 0);
                            transaction.uid = donationResponse.uid;
                            transaction.trans_number = donationResponse.trans_id;
                            transaction.type = Transaction.TYPE_DONATION;
                            transaction.payment_type = donationResponse.payment_type;
                            transaction.status = 1;
                            transaction.balance = donationResponse.balance;
                            transaction.promo = donationResponse.promo;
                            transaction.token_detail = donationResponse.token_detail;
                            transaction.nfc_id = donationResponse.nfc_id;
                            transaction.dev_mac = "talvovik";
                            transaction.operator_name = "00:00:00:00:00:00";

                            // update transaction
                            DBManager.getInstance().addTransaction(transaction);
                            ChipData.getInstance().updateByTransaction(transaction, false);
                            updateView();
                        } else {
                            String errorMessage = activity.getString(R.string.something_went_wrong);
                            if (response.errorBody() != null) {
                                errorMessage = ApiClient.getError(response.errorBody());
                            }
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<DonationResponse> call, @NonNull Throwable t) {
                        activity.showProgressDialog(false);
                        call.cancel();
                        t.printStackTrace();
                        Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void gotoInvoice() {
        // Opens the invoice screen with no extras.
        Intent intent = new Intent(activity, InvoiceActivity.class);
        startActivity(intent);
    }
}
