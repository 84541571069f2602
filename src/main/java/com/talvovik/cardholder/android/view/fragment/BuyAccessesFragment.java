/*
 * Lists the access types for the current event, lets the user pick a count for each, and walks
 * them through checkout. loadData fills mAccessTypes, the list the adapter also shows. getBalance
 * then recomputes totalQuantity and payAmount from the per-type counts and refreshes the list and
 * the buy button. Plus and minus taps change a count only after validateAccess gets the server's
 * approval. Buy runs prepareAccessDetail, then checkAddons, then checkRules, and opens either the
 * free-access screen or a payment screen. An OK result from any launched screen resets the code
 * panel, reloads the list and switches to the accesses screen.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.EventHelper;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.AddonAccess;
import com.talvovik.cardholder.android.model.TicketResponse;
import com.talvovik.cardholder.android.view.activity.access.AddonAccessActivity;
import com.talvovik.cardholder.android.view.activity.access.FreeAccessActivity;
import com.talvovik.cardholder.android.view.activity.login.CustomFieldsActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.payment.GooglePayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PayPalPayActivity;
import com.talvovik.cardholder.android.view.activity.payment.PaymentActivity;
import com.talvovik.cardholder.android.view.adapter.BuyAccessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks for the code-panel header and the apply, clear and buy buttons in one onClick.
 * The adapter calls back into showTicketInfo, onMinusTicket and onPlusTicket.
 */
public class BuyAccessesFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "BuyAccessesFragment";

    /**
     * Host screen, used for dialogs, the progress indicator, toasts and navigation. It is set
     * again in onCreateView, so it is never left null after the view exists.
     */
    private MainActivity activity;
    /**
     * The same list object is handed to the adapter, so loadData clears and refills it in place
     * instead of replacing it. Each element's count is the user's current choice for that type.
     */
    private ArrayList<AccessType> mAccessTypes;
    private BuyAccessAdapter mAdapter;

    private ImageView imgLock;
    private LinearLayout llAccessCode;
    private EditText edtAccessCode;
    private Button btnBuy;

    /**
     * Tracks whether the code panel is open. loadData sends the typed code only while this is
     * true.
     */
    private boolean showAccessCode;
    /**
     * Decided when the cart reaches one item: true if that item's price is zero. checkRules uses
     * it to pick the free flow over payment.
     */
    private boolean isFreeMode;

    /**
     * Seeded from the cached code so a code applied earlier is filled in and its panel opened
     * again.
     */
    private String accessCode = "";

    /**
     * Both totals are rebuilt from the counts by getBalance and sent as extras to the checkout
     * screens.
     */
    private int totalQuantity = 0;
    private long payAmount = 0;

    /**
     * Needed so the system can recreate the fragment. activity is then filled in onCreateView.
     */
    public BuyAccessesFragment(){

    }

    /**
     * Nearly every method here uses activity. A fragment the system rebuilds through the empty
     * constructor gets it from its host in onCreateView.
     */
    public BuyAccessesFragment(MainActivity _activity){
        activity = _activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add entries to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_buy_accesses, container, false);
        // Always takes the current host, which also covers the empty-constructor case.
        activity = (MainActivity) requireActivity();
        // Order matters. initVariable builds the adapter and reads the cached code that initUI
        // uses. getBalance needs btnBuy from initUI. loadData reads the code field and panel state
        // that initUI sets.
        initVariable();
        initUI(root);
        // With the list still empty, this shows a zero amount and disables the buy button until
        // the server answers.
        getBalance();
        loadData();
        return root;
    }

    private void initVariable(){
        showAccessCode = false;
        isFreeMode = false;
        accessCode = CachedData.getString("ticket_access_code", "");
        totalQuantity = 0;
        payAmount = 0;
        mAccessTypes = new ArrayList<>();
        mAdapter = new BuyAccessAdapter(activity, this, mAccessTypes);
        // All three launchers are registered here, while the view is being built, before any of
        // them can be launched. A result other than RESULT_OK leaves the chosen counts as they
        // were.
        paymentResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        clearVariable();
                        loadData();
                        activity.gotoMyAccesses();
                    }
                }
        );
        freeAccessResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        clearVariable();
                        loadData();
                        activity.gotoMyAccesses();
                    }
                }
        );
        addonAccessResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        clearVariable();
                        loadData();
                        activity.gotoMyAccesses();
                    }
                }
        );
    }

    /**
     * Empties and closes the code panel, so the next loadData sends no code.
     */
    private void clearVariable() {
        // Clearing the cached code keeps the next initVariable from filling it in and reopening
        // the panel.
        CachedData.setString("ticket_access_code", "");
        edtAccessCode.setText("");
        // Toggles only when open, so the panel always ends up closed.
        if (showAccessCode) toggleAccessCode();
        accessCode = "";
        isFreeMode = false;
        totalQuantity = 0;
        payAmount = 0;
    }

    private void initUI(View root){
        ListView m_listView = root.findViewById(R.id.lst_access);
        m_listView.setAdapter(mAdapter);


        LinearLayout ll_have_access_code = root.findViewById(R.id.ll_have_access_code);
        imgLock = root.findViewById(R.id.img_lock);
        llAccessCode = root.findViewById(R.id.ll_access_code);
        edtAccessCode = root.findViewById(R.id.edt_access_code);
        btnBuy = root.findViewById(R.id.btn_buy);

        edtAccessCode.setText(accessCode);

        Button btnApply = root.findViewById(R.id.btn_apply);
        Button btnClear = root.findViewById(R.id.btn_clear);

        ll_have_access_code.setOnClickListener(this);
        btnApply.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnBuy.setOnClickListener(this);

        // A cached code opens the panel, so the first loadData sends that code as a filter.
        if(!StringHelper.isEmpty(accessCode))
            toggleAccessCode();
    }

    /**
     * Asks the server for the event's access types, filtered only by the code. The list is
     * replaced with the answer, and totals are recomputed from the counts the server returns.
     */
    public void loadData(){
        String code = edtAccessCode.getText().toString();
        // A closed panel sends no code, even if text is still in the field.
        if(!showAccessCode) code = "";

        activity.showProgressDialog(true);
        String eventUid = CachedData.getString("current_event_uid", "");

        JSONObject jsonParams;
        try {
            jsonParams = new JSONObject();
            JSONObject jsonFilter = new JSONObject();
            jsonFilter.put("categories", JSONObject.NULL);
            // A blank code goes out as JSON null. For example, an open panel holding ABC sends
            // {"filter":{"categories":null,"code":"ABC","dates":null}}.
            jsonFilter.put("code", StringHelper.isEmpty(code) ? JSONObject.NULL : code);
            jsonFilter.put("dates", JSONObject.NULL);
            jsonParams.put("filter", jsonFilter);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        RequestBody body = RequestBody.create(jsonParams.toString(), ApiClient.MEDIA_TYPE);

        ApiClient.getService().getEventAccessTypes(eventUid, body)
                .enqueue(new Callback<TicketResponse>() {
                    @Override
                    public void onResponse(Call<TicketResponse> call, Response<TicketResponse> response) {
                        activity.showProgressDialog(false);
                        TicketResponse info = response.body();
                        if (response.isSuccessful() && info != null) {
                            // Code-only types are placed ahead of the regular ones. Either part
                            // may be absent in the response.
                            mAccessTypes.clear();
                            if(info.code_tickets != null)
                                mAccessTypes.addAll(info.code_tickets);
                            if(info.tickets != null)
                                mAccessTypes.addAll(info.tickets);
                            getBalance();
                        } else {
                            String errorMessage = activity.getString(R.string.something_went_wrong);
                            if (response.errorBody() != null) {
                                // The server's error text, when present, replaces the generic
                                // message.
                                errorMessage = ApiClient.getError(response.errorBody());
                            }
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<TicketResponse> call, Throwable t) {
                        activity.showProgressDialog(false);
                        call.cancel();
                        Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only flips the panel and its lock icon. Callers decide whether to reload.
     */
    private void toggleAccessCode() {
        showAccessCode = !showAccessCode;
        imgLock.setImageResource(showAccessCode ? R.drawable.ic_lock_opened : R.drawable.ic_lock);
        llAccessCode.setVisibility(showAccessCode ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows one type's details in a bottom sheet that can't be cancelled by tapping outside, so
     * only the close button dismisses it.
     */
    public void showTicketInfo(AccessType ticket) {
        View sheetView = getLayoutInflater().inflate(R.layout.layout_access_detail, null);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCancelable(false);
        TextView txtName = mBottomSheetDialog.findViewById(R.id.txt_ticket_name);
        TextView txtDate = mBottomSheetDialog.findViewById(R.id.txt_date);
        TextView txtLocation = mBottomSheetDialog.findViewById(R.id.txt_location);
        TextView txtDescription = mBottomSheetDialog.findViewById(R.id.txt_description);
        Button btnClose = sheetView.findViewById(R.id.btn_close);
        txtName.setText(StringHelper.getNullableString(ticket.name));
        txtDate.setText(TimeHelper.getEMMMddTimeFromString(ticket.ticket_date));

        String strLoc = ticket.location;
        // Types without their own location fall back to the cached event place.
        if(StringHelper.isEmpty(strLoc)){
            strLoc = CachedData.getString("event_place", "");
        }

        txtLocation.setText(strLoc);
        String strDescription;
        // Spanish devices get the Spanish description. All others get the default one, and a null
        // is turned into a non-null string before HTML rendering.
        if(DeviceUtil.getLanguage().equals("es"))
            strDescription = ticket.description_es;
        else
            strDescription = ticket.description;

        strDescription = StringHelper.getNotNullString(strDescription);

        txtDescription.setText(Html.fromHtml(strDescription));
        btnClose.setOnClickListener(v -> mBottomSheetDialog.dismiss());
        mBottomSheetDialog.show();
    }

    /**
     * Removing an item skips the expiry, login and custom-field checks that adding goes through,
     * and needs only payments to be available.
     */
    public void onMinusTicket(AccessType ticket) {
        if(!CachedData.isPayAvailable()){
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        validateAccess(ticket, false);
    }

    /**
     * Adding is refused after the event has expired or while payments are unavailable. Otherwise
     * it passes through the login and custom-field checks first.
     */
    public void onPlusTicket(AccessType ticket) {
        if(EventHelper.isCurrentEventExpiration()){
            Toast.makeText(activity, R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!CachedData.isPayAvailable()){
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        checkCustomFields(ticket, true);
    }

    /**
     * Applies a one-step count change only after the cart rules and the server accept it. Nothing
     * is changed locally before the server answers.
     */
    private void validateAccess(AccessType ticket, boolean isIncreased){
        int updatedTicketCount = ticket.count + (isIncreased ? 1 : -1);
        // A minus on a count of zero stops here without a request.
        if(updatedTicketCount < 0) return;

        // Recounts the cart and then applies the pending step. For example, counts 2 and 1 plus
        // one more gives 4. totalQuantity keeps this tentative value until getBalance runs again.
        totalQuantity = 0;
        for (AccessType curTicket: mAccessTypes) {
            if(curTicket.count > 0)
            {
                totalQuantity += curTicket.count;
            }
        }

        totalQuantity += (isIncreased ? 1 : -1);
        // The first item in the cart sets the mode: a price of 0 means free mode.
        if(totalQuantity == 1)
            isFreeMode = ticket.price == 0;

        // When the cart holds more than one item, a change to a type whose price doesn't match the
        // mode is dropped without a message. For example, in free mode, a plus on a priced type
        // gives a total of 2, and the change is ignored.
        if(totalQuantity > 1 && isFreeMode && ticket.price > 0)
            return;

        if(totalQuantity > 1 && !isFreeMode && ticket.price == 0)
            return;

        activity.showProgressDialog(true);

        String eventUid = CachedData.getString("current_event_uid", "");
        // The server receives the type, the event, the type's new count and the new cart total.
        ApiClient.getService().validateAccessTypeQuantity(ticket.uid, eventUid, updatedTicketCount, totalQuantity)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        activity.showProgressDialog(false);
                        if (response.isSuccessful()) {
                            String message = response.body();

                            // A null body means the change was accepted, so the count is applied
                            // and the totals refreshed. Any text in the body is the refusal
                            // reason, and the count stays.
                            if (message == null) {
                                ticket.count = updatedTicketCount;
                                getBalance();
                            } else
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        } else {
                            String errorMessage = activity.getString(R.string.something_went_wrong);
                            if (response.errorBody() != null) {
                                errorMessage = ApiClient.getError(response.errorBody());
                            }
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        activity.showProgressDialog(false);
                        call.cancel();
                        Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * In incognito mode, shows a dialog that leads to login and returns false. Otherwise returns
     * true.
     */
    private boolean checkLoginStatus(){
        boolean isIncognitoMode = CachedData.isIncognitoMode();

        if (isIncognitoMode) {
            DialogUtil.ConfirmDialog(activity, getString(R.string.msg_login_required), object -> activity.gotoLogin(), false);
            return false;
        }

        return true;
    }

    /**
     * Requires a logged-in user. If the cached profile is marked complete, the change is validated
     * at once; otherwise the connection is checked on a worker thread first.
     */
    private void checkCustomFields(AccessType ticket, boolean increased){
        if(!checkLoginStatus()) return;


        if(CachedData.getBoolean("is_complete_info", false)){
            validateAccess(ticket, increased);
        }
        else {
            activity.showProgressDialog(true);

            new Thread(() -> {
                // Runs off the main thread. The cached flags below are read only after this call
                // returns.
                boolean isConnected = ApiClient.getEventConnection();
                // An expired session in incognito mode stops the flow with the session-expired
                // dialog.
                if(CachedData.getBoolean("check_session_expired", false)) {
                    if(CachedData.isIncognitoMode()) {
                        activity.runOnUiThread(() -> { activity.showProgressDialog(false); activity.confirmSessionExpired(); });
                        return;
                    }
                }

                boolean isCompleteInfo = CachedData.getBoolean("is_complete_info", false);

                // This runs on a worker thread, so every UI step is posted back with
                // runOnUiThread.
                activity.runOnUiThread(() -> activity.showProgressDialog(false));

                // Only a successful connection with the profile still incomplete opens the
                // custom-fields screen, and the tap is not replayed. Any other result goes on to
                // validateAccess.
                if (isConnected && !isCompleteInfo) {
                    activity.runOnUiThread(this::gotoCustomFields);
                } else {
                    activity.runOnUiThread(() -> validateAccess(ticket, increased));
                }
            }).start();
        }
    }

    /**
     * Sums only positive counts. For example, 2 at 1500 and 1 at 500 give totalQuantity 3 and
     * payAmount 3500. Buying is enabled only with at least one item and payments available.
     */
    private void getBalance() {
        payAmount = 0;
        totalQuantity = 0;
        for (AccessType curTicket: mAccessTypes) {
            if(curTicket.count > 0)
            {
                totalQuantity += curTicket.count;
                payAmount += curTicket.price * curTicket.count;
            }
        }

        mAdapter.notifyDataSetChanged();
        btnBuy.setEnabled(totalQuantity > 0 && CachedData.isPayAvailable());
        btnBuy.setText(String.format(getString(R.string.buy_s), StringHelper.getPACurrencySmall(payAmount)));
    }

    /**
     * Posts the types in the cart as {"access_uids":[...]}. A non-empty add-on list opens the
     * add-on screen. An empty one continues to the rules step with the detail JSON.
     */
    private void checkAddons(String strAccessDetail) {
        List<String> arrUids = new ArrayList<>();
        for (AccessType curTicket: mAccessTypes) {
            if(curTicket.count > 0)
                arrUids.add(curTicket.uid);
        }

        try {
            String eventUid = CachedData.getString("current_event_uid", "");

            JSONArray jsonArray = new JSONArray(arrUids);
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("access_uids", jsonArray);

            activity.showProgressDialog(true);

            RequestBody body = RequestBody.create(jsonObject.toString(), ApiClient.MEDIA_TYPE);

            ApiClient.getService().getAddonAccesses(eventUid, body)
                    .enqueue(new Callback<List<AddonAccess>>() {
                        @Override
                        public void onResponse(Call<List<AddonAccess>> call, retrofit2.Response<List<AddonAccess>> response) {
                            activity.showProgressDialog(false);
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body() != null) {
                                    ArrayList<AddonAccess> arrAddons = (ArrayList<AddonAccess>) response.body();
                                    if(arrAddons.size() > 0)
                                        gotoAddonAccesses(arrAddons);
                                    else {
                                        checkRules(strAccessDetail);
                                    }
                                }
                            } else {
                                String errorMessage = activity.getString(R.string.something_went_wrong);
                                if (response.errorBody() != null) {
                                    errorMessage = ApiClient.getError(response.errorBody());
                                }
                                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<List<AddonAccess>> call, Throwable t) {
                            activity.showProgressDialog(false);
                            t.printStackTrace();
                            call.cancel();
                            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the purchase detail sent to every checkout screen. It requires a logged-in user and
     * recomputes totalQuantity first.
     */
    private void prepareAccessDetail(){
        if(!checkLoginStatus()) return;

        totalQuantity = 0;
        for (AccessType curTicket: mAccessTypes) {
            if(curTicket.count > 0)
            {
                totalQuantity += curTicket.count;
            }
        }

        String strAccessDetail = "";
        try {
            // Zero counts are left out. For example, type a with 2 items gives {"access":{"a":2}}.
            // The key order follows HashMap and is not fixed.
            Map<String, Integer> map = new HashMap<>();
            for (AccessType curTicket: mAccessTypes) {
                if(curTicket.count == 0) continue;
                map.put(curTicket.uid, curTicket.count);
            }
            JSONObject jsonObject = new JSONObject(map);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("access", jsonObject);

            strAccessDetail = jsonParams.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The string is empty only if building the JSON threw.
        if(StringHelper.isEmpty(strAccessDetail)){
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        checkAddons(strAccessDetail);
    }

    /**
     * Picks the rules text for Spanish or Portuguese, and English for any other language. With no
     * rules it goes straight to the free or paid step; otherwise the same step runs when the rules
     * dialog is confirmed.
     */
    private void checkRules(String strAccessDetail) {
        String currentLang = StringHelper.getCurrentLanguage();
        String eventRules = CachedData.getString("rules_en", "");
        if(currentLang.equals("es"))
            eventRules = CachedData.getString("rules_es", "");
        else if(currentLang.equals("pt"))
            eventRules = CachedData.getString("rules_pt", "");

        if(StringHelper.isEmpty(eventRules)) {
            if(isFreeMode)
                gotoFreeAccesses(strAccessDetail);
            else
                choosePaymentType(strAccessDetail);
        }
        else {
            DialogUtil.AlertRulesDialog(activity, eventRules, object -> {
                if(isFreeMode)
                    gotoFreeAccesses(strAccessDetail);
                else
                    choosePaymentType(strAccessDetail);
            });
        }
    }

    /**
     * Offers the payment methods in a cancelable sheet. Google Pay is always shown, cash is always
     * hidden, and card and PayPal appear only when their cached flags are set. Each button
     * dismisses the sheet before starting its flow.
     */
    private void choosePaymentType(String strAccessDetail) {
        View sheetView = getLayoutInflater().inflate(R.layout.layout_choose_payment_type, null);
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCancelable(true);
        View btnGooglePay = sheetView.findViewById(R.id.btn_pay_google);
        btnGooglePay.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
            gotoGooglePayPayment(strAccessDetail);
        });
        Button btnCard = sheetView.findViewById(R.id.btn_pay_card);
        btnCard.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
            gotoCardPayment(strAccessDetail);
        });
        Button btnPayPal = sheetView.findViewById(R.id.btn_pay_paypal);
        btnPayPal.setOnClickListener(view -> {
            mBottomSheetDialog.dismiss();
            getBraintreeClientToken(strAccessDetail);
        });

        View btnCash = sheetView.findViewById(R.id.btn_pay_cash);
        btnCash.setVisibility(View.GONE);
        btnCard.setVisibility(CachedData.getBoolean("is_stripe", false) ? View.VISIBLE : View.GONE);
        btnPayPal.setVisibility(CachedData.getBoolean("is_paypal", false) ? View.VISIBLE : View.GONE);

        mBottomSheetDialog.show();
    }

    /**
     * Gets the token on a worker thread using the cached event id (0 if none). Whatever comes back
     * is passed to the PayPal screen.
     */
    private void getBraintreeClientToken(String strAccessDetail) {
        activity.showProgressDialog(true);
        new Thread(() -> {
            String token = ApiClient.getBraintreeClientToken(CachedData.getInt("event_id", 0));
            activity.runOnUiThread(() -> {
                activity.showProgressDialog(false);
                gotoPayPalPayment(token, strAccessDetail);
            });
        }).start();
    }

    /**
     * Shared by the card, PayPal and Google Pay screens, which all receive the same amount,
     * detail, quantity and purchase-type extras.
     */
    private ActivityResultLauncher<Intent> paymentResultLauncher;
    private void gotoCardPayment(String strAccessDetail){
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", strAccessDetail);
        intent.putExtra("totalQuantity", totalQuantity);
        intent.putExtra("purchaseType", "PURCHASE_TICKET");
        paymentResultLauncher.launch(intent);
    }

    private void gotoPayPalPayment(String token, String strAccessDetail) {
        Intent intent = new Intent(activity, PayPalPayActivity.class);
        intent.putExtra("braintreeToken", token);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", strAccessDetail);
        intent.putExtra("totalQuantity", totalQuantity);
        intent.putExtra("purchaseType", "PURCHASE_TICKET");
        paymentResultLauncher.launch(intent);
    }

    private void gotoGooglePayPayment(String strAccessDetail){
        Intent intent = new Intent(activity, GooglePayActivity.class);
        intent.putExtra("payAmount", payAmount);
        intent.putExtra("reloadDetail", strAccessDetail);
        intent.putExtra("totalQuantity", totalQuantity);
        intent.putExtra("purchaseType", "PURCHASE_TICKET");
        paymentResultLauncher.launch(intent);
    }

    private ActivityResultLauncher<Intent> freeAccessResultLauncher;
    /**
     * Reads the code field's text directly, without the panel check that loadData applies. The
     * local variable shadows the field.
     */
    private void gotoFreeAccesses(String strAccessDetail) {
        String accessCode = edtAccessCode.getText().toString();
        Intent intent = new Intent(activity, FreeAccessActivity.class);
        intent.putExtra("accessCode", accessCode);
        intent.putExtra("reloadDetail", strAccessDetail);
        intent.putExtra("totalQuantity", totalQuantity);
        freeAccessResultLauncher.launch(intent);
    }

    private ActivityResultLauncher<Intent> addonAccessResultLauncher;
    /**
     * Sends the full type list, including zero-count types, with the add-ons. The detail JSON is
     * not passed on.
     */
    private void gotoAddonAccesses(ArrayList<AddonAccess> arrAddons) {
        Intent intent = new Intent(activity, AddonAccessActivity.class);
        intent.putExtra("arrAccess", mAccessTypes);
        intent.putExtra("arrAddonAccess", arrAddons);
        addonAccessResultLauncher.launch(intent);
    }

    /**
     * Started without a result callback, so coming back doesn't reload anything.
     */
    private void gotoCustomFields(){
        startActivity(new Intent(activity, CustomFieldsActivity.class));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.ll_have_access_code)
        {
            toggleAccessCode();
        }
        else if(id == R.id.btn_apply){
            // Apply needs a non-empty code. It reloads with that code as the filter.
            if(StringHelper.isEmpty(edtAccessCode.getText().toString())){
                Toast.makeText(activity, getString(R.string.add_access_code), Toast.LENGTH_SHORT).show();
                return;
            }
            loadData();
        }
        else if(id == R.id.btn_clear){
            edtAccessCode.setText("");
            // Flips the panel (closing it when open) and reloads, so the list comes back
            // unfiltered.
            toggleAccessCode();
            loadData();
        }
        else if(id == R.id.btn_buy){
            // Buying is refused after the event has expired, even if items were added earlier.
            if(EventHelper.isCurrentEventExpiration()){
                Toast.makeText(activity, R.string.error_event_date_expired, Toast.LENGTH_SHORT).show();
                return;
            }
            prepareAccessDetail();
        }
    }
}
