/*
 * Sells one product from a virtual point-of-sale device, paid from the holder's chip data.
 * onCreate reads the ActivityCode extra and snapshots balance, promo and token amounts from the
 * ChipData singleton. It then fetches the device's products; the first one becomes mProduct and
 * one unit is added right away. Plus and minus taps move three counters (token, promo and balance
 * units), which updateBalance renders. Sliding the continue button posts a JSON sale with one item
 * per nonzero counter. On success the sale is stored locally, applied to ChipData, and the result
 * screen opens.
 */
package com.talvovik.cardholder.android.view.activity.virtualpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.ActivityCode;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.Product;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import id.ss564.lib.slidingbutton.SlidingButton;

import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingleVirtualPosActivity extends BaseActivity {
    /**
     * Supplies dev_mac, device_name and area_name to the product request and to the sale, so it
     * must be non-null before anything else runs.
     */
    private ActivityCode activityCode;
    private Product mProduct;

    private ImageView imgProduct;
    private ImageView imgMinus;
    private ImageView imgPlus;
    private TextView txtCount;
    private TextView txtProductName;
    private TextView txtVendorName;
    private TextView txtBalance;
    private TextView txtPromo;
    private TextView txtToken;

    private SlidingButton btnContinue;

    /**
     * Snapshots of the chip's funds, read once in initVariable and not refreshed while this screen
     * is open; the limit checks compare against these.
     */
    private long chipBalance;
    private long chipPromo;
    private TokenAmount chipTokenAmount;
    /**
     * The chosen quantity split by funding source. The displayed count is their sum, and each
     * counter becomes its own item in the sale.
     */
    private int tokenCnt;
    private int promoCnt;
    private int balanceCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_virtual_pos);
        initVariable();
        // initVariable calls finish() when the extra is missing; returning here avoids looking up
        // views and wiring listeners for a closing screen.
        if (isFinishing()) return;
        initUI();
    }

    private void initVariable() {
        // The intent must carry a serializable ActivityCode under this key; a wrong type fails the
        // cast.
        activityCode = (ActivityCode) getIntent().getExtras().get("activityCode");
        if (activityCode == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Taken before loadProduct so the first automatic plusCount in its callback validates
        // against these values.
        chipBalance = ChipData.getInstance().balance;
        chipTokenAmount = ChipData.getInstance().tokenAmount();
        chipPromo = ChipData.getInstance().promo;
        tokenCnt = 0;
        promoCnt = 0;
        balanceCnt = 0;

        // The request is enqueued here but Retrofit delivers its callback on the main thread after
        // onCreate returns, so initUI has already bound the views that updateView and plusCount
        // touch.
        loadProduct();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar, false, false, view -> {
            finish();
        });

        imgProduct = findViewById(R.id.img_product);
        imgMinus = findViewById(R.id.img_minus);
        imgPlus = findViewById(R.id.img_plus);
        txtCount = findViewById(R.id.txt_count);
        txtProductName = findViewById(R.id.txt_product_name);
        txtVendorName = findViewById(R.id.txt_vendor_name);
        txtBalance = findViewById(R.id.txt_balance);
        txtPromo = findViewById(R.id.txt_promo);
        txtToken = findViewById(R.id.txt_token);

        // Both images route to onClick below, which tells them apart by view id.
        imgMinus.setOnClickListener(this);
        imgPlus.setOnClickListener(this);

        btnContinue = findViewById(R.id.btn_continue);
        // Only the transition to "on" starts a sale; sliding back off does nothing.
        btnContinue.setOnStateChangeListener(on -> {
            if (on) {
                syncTransaction();
            }
        });
        // With all counters at zero this shows 0 and disables continue until the product arrives
        // and plusCount adds a unit.
        updateBalance();
    }

    /**************************************************************************
     * Update UI
     **************************************************************************/

    private void updateView() {
        Glide.with(this).load(mProduct.thumbnail_ref).into(imgProduct);
        txtProductName.setText(mProduct.name);
        txtVendorName.setText(activityCode.device_name);
        // Only balance units are checked here, but plusCount runs right after in the callback and
        // updateBalance resets this from the total of all three counters.
        btnContinue.setEnabled(balanceCnt > 0);
    }

    /**************************************************************************
     * Get data
     **************************************************************************/

    private void loadProduct() {
        showProgressDialog(true);
        String current_event_uid;
        // An empty uid is sent as is when no event has been cached.
        current_event_uid = CachedData.getString("current_event_uid", "");

        ApiClient.getService().getVirtualDeviceProducts(current_event_uid, activityCode.dev_mac).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                showProgressDialog(false);
                // An empty list is handled like an error; when several products come back, only
                // the first is used.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    mProduct = response.body().get(0);
                    updateView();
                    // Starts the screen at one unit, funded by the first source that passes
                    // validation, as a tap on plus would be.
                    plusCount();

                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(SingleVirtualPosActivity.this, message, Toast.LENGTH_SHORT).show();
                    // The screen cannot work without a product, so every failure path closes it.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(SingleVirtualPosActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**************************************************************************
     * Count Functions
     **************************************************************************/
    private void updateBalance() {
        // Example: price 500, promo_price 200, tokenCnt 1, promoCnt 2, balanceCnt 3 gives count 6,
        // balance text from 1500, promo text from 400, token text 1.
        txtCount.setText(String.valueOf(tokenCnt + promoCnt + balanceCnt));
        txtBalance.setText(StringHelper.getCurrencySmall((mProduct != null ? mProduct.getPrice() : 0) * balanceCnt));
        txtPromo.setText(StringHelper.getCurrencyNumber((mProduct != null ? mProduct.promo_price : 0) * promoCnt));
        txtToken.setText(String.valueOf(tokenCnt));

        btnContinue.setEnabled((tokenCnt + promoCnt + balanceCnt) > 0);
    }

    /**
     * token_number picks which of the five chip token slots can pay. The result is true while that
     * slot holds more tokens than already counted; 0 or any other value means tokens never apply.
     * Example: token2 = 3 with tokenCnt 2 gives 3 > 2, true; after the increment 3 > 3 is false.
     */
    private boolean validateToken() {
        switch (mProduct.token_number) {
            case 0: {
                return false;
            }
            case 1: {
                return chipTokenAmount.token1 > tokenCnt;
            }

            case 2: {
                return chipTokenAmount.token2 > tokenCnt;
            }
            case 3: {
                return chipTokenAmount.token3 > tokenCnt;
            }
            case 4: {
                return chipTokenAmount.token4 > tokenCnt;
            }
            case 5: {
                return chipTokenAmount.token5 > tokenCnt;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Only promotional products qualify, and promo funds must cover one more unit. Example:
     * chipPromo 500, promo_price 200, promoCnt 2 needs 600, so false.
     */
    private boolean validatePromo() {
        if (mProduct.promotional) {
            if (chipPromo >= (promoCnt + 1) * mProduct.promo_price) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether balance covers one more unit at getPrice(); units already counted as token or
     * promo use none of it. Example: chipBalance 1000, price 300, balanceCnt 3 needs 1200, so
     * false.
     */
    private boolean validateBalance() {
        return chipBalance >= (balanceCnt + 1) * mProduct.getPrice();
    }

    /**
     * Removes a unit in the reverse of plusCount's order: balance first, then promo, then tokens.
     * At a total of zero it returns without redrawing.
     */
    private void minusCount() {

        if (balanceCnt > 0) {
            balanceCnt--;
        } else if (promoCnt > 0) {
            promoCnt--;
        } else if (tokenCnt > 0) {
            tokenCnt--;
        } else {
            return;
        }

        updateBalance();
    }

    /**
     * Fills tokens first, then promo, then balance, moving on only when the earlier source can
     * take no more units. When none pass, the counters stay as they are and the view is redrawn
     * unchanged.
     */
    private void plusCount() {
        if (validateToken()) {
            tokenCnt++;
        } else if (validatePromo()) {
            promoCnt++;
        } else if (validateBalance()) {
            balanceCnt++;
        }
        updateBalance();
    }

    private void syncTransaction() {
        // Without a cached event id above zero, or with nothing selected, the method returns
        // before showing progress and sends nothing.
        int current_event_id = CachedData.getInt("event_id", 0);
        if (current_event_id < 1) {
            return;
        }

        if ((balanceCnt + promoCnt + tokenCnt) == 0) {
            return;
        }

        String eventDChipId = DeviceUtil.getEventDChipId();
        int user_id = CachedData.getInt("user_id", 0);
        showProgressDialog(true);

        // Only the slot matching the product's token_number receives tokenCnt. For any other
        // token_number, validateToken never allowed a token unit, so tokenCnt is 0 and no case is
        // needed.
        TokenAmount tokenAmounts = new TokenAmount();
        switch (mProduct.token_number) {
            case 1: {
                tokenAmounts.token1 = tokenCnt;
                break;
            }
            case 2: {
                tokenAmounts.token2 = tokenCnt;
                break;
            }
            case 3: {
                tokenAmounts.token3 = tokenCnt;
                break;
            }
            case 4: {
                tokenAmounts.token4 = tokenCnt;
                break;
            }
            case 5: {
                tokenAmounts.token5 = tokenCnt;
                break;
            }
        }

        JSONObject jObjParams = new JSONObject();

        // Two separate UUIDs: one names this transaction and its balance item, the other is sent
        // as group_uid.
        String transactionUid = DeviceUtil.getUUID();
        String groupTransactionUid = DeviceUtil.getUUID();

        // Final so the response callback can save and apply this same object; the JSON below
        // copies its fields, so the server and local records agree.
        final Transaction transaction = new Transaction();
        transaction.event_id = current_event_id;
        transaction.uid = transactionUid;
        transaction.trans_number = "000000000";
        transaction.payment_type = Transaction.PAYMENT_TYPE_DCHIP;
        transaction.nfc_id = eventDChipId;
        transaction.dev_mac = activityCode.dev_mac;
        transaction.operator_name = activityCode.device_name;

        transaction.type = Transaction.TYPE_SALE;
        transaction.status = 1;

        // Token units carry no money. Example: price 300 with balanceCnt 2 gives balance 600;
        // promo_price 200 with promoCnt 1 gives promo 200.
        transaction.balance = mProduct.getPrice() * balanceCnt;
        transaction.tip_balance = 0;
        transaction.transferred_balance = 0;
        transaction.promo = mProduct.promo_price * promoCnt;
        transaction.token_detail = tokenAmounts.tokenDetail();
        transaction.created_time = TimeHelper.getCurrentISO8601Time();

        // JSONObject.put declares a checked JSONException. If one occurs, the stack trace is
        // printed and the body is sent with whatever fields were set before it.
        try {
            jObjParams.put("uid", transaction.uid);
            jObjParams.put("group_uid", groupTransactionUid);
            jObjParams.put("event_id", transaction.event_id);
            jObjParams.put("balance", transaction.balance);
            jObjParams.put("tax", 0);
            jObjParams.put("promo", transaction.promo);
            jObjParams.put("token_detail", transaction.token_detail);
            jObjParams.put("dev_mac", transaction.dev_mac);
            jObjParams.put("dev_name", transaction.operator_name);
            jObjParams.put("area_name", activityCode.area_name);
            jObjParams.put("nfc_id", transaction.nfc_id);
            jObjParams.put("above_18", true);
            jObjParams.put("created_time", transaction.created_time);

            // Up to three items, one per nonzero counter, each with the full product fields and
            // its own quantity.
            JSONArray jsonArrayItems = new JSONArray();
            if (balanceCnt > 0) {
                JSONObject jObjItem1Params = new JSONObject();
                jObjItem1Params.put("uid", DeviceUtil.getUUID());
                jObjItem1Params.put("event_id", current_event_id);
                jObjItem1Params.put("transaction_uid", transactionUid);
                jObjItem1Params.put("cate_uid", mProduct.category_uid);
                jObjItem1Params.put("product_uid", mProduct.uid);
                jObjItem1Params.put("product_name", mProduct.name);
                jObjItem1Params.put("product_thumbnail_ref", mProduct.thumbnail_ref);
                jObjItem1Params.put("product_unit", mProduct.unit);
                jObjItem1Params.put("product_price", mProduct.price);
                jObjItem1Params.put("product_discount", mProduct.discount);
                jObjItem1Params.put("product_tax", 0);
                jObjItem1Params.put("product_predefined_amount", mProduct.predefined_amount);
                jObjItem1Params.put("product_promotional", mProduct.promotional);
                jObjItem1Params.put("product_token_number", mProduct.token_number);
                jObjItem1Params.put("product_invoicable", mProduct.invoiceable);
                jObjItem1Params.put("product_express", mProduct.expressable);
                jObjItem1Params.put("quantity", balanceCnt);
                jObjItem1Params.put("total_price", mProduct.getPrice() * balanceCnt);
                jObjItem1Params.put("modifiers", "");
                jObjItem1Params.put("vendor_id", mProduct.vendor_id);
                jObjItem1Params.put("dev_mac", activityCode.dev_mac);
                jObjItem1Params.put("dev_name", activityCode.device_name);
                jObjItem1Params.put("user_id", user_id);
                jObjItem1Params.put("created_time", TimeHelper.getCurrentISO8601Time());
                jsonArrayItems.put(jObjItem1Params);
            }

            if (tokenCnt > 0) {
                JSONObject jObjItem2Params = new JSONObject();
                jObjItem2Params.put("uid", DeviceUtil.getUUID());
                jObjItem2Params.put("event_id", current_event_id);
                // The token item links to the transaction uid with a "TOKEN_" prefix and carries
                // total_price 0, matching the zero money it moves.
                jObjItem2Params.put("transaction_uid", "TOKEN_" + transactionUid);
                jObjItem2Params.put("cate_uid", mProduct.category_uid);
                jObjItem2Params.put("product_uid", mProduct.uid);
                jObjItem2Params.put("product_name", mProduct.name);
                jObjItem2Params.put("product_thumbnail_ref", mProduct.thumbnail_ref);
                jObjItem2Params.put("product_unit", mProduct.unit);
                jObjItem2Params.put("product_price", mProduct.price);
                jObjItem2Params.put("product_discount", mProduct.discount);
                jObjItem2Params.put("product_tax", 0);
                jObjItem2Params.put("product_predefined_amount", mProduct.predefined_amount);
                jObjItem2Params.put("product_promotional", mProduct.promotional);
                jObjItem2Params.put("product_token_number", mProduct.token_number);
                jObjItem2Params.put("product_invoicable", mProduct.invoiceable);
                jObjItem2Params.put("product_express", mProduct.expressable);
                jObjItem2Params.put("quantity", tokenCnt);
                jObjItem2Params.put("total_price", 0);
                jObjItem2Params.put("modifiers", "");
                jObjItem2Params.put("vendor_id", mProduct.vendor_id);
                jObjItem2Params.put("dev_mac", activityCode.dev_mac);
                jObjItem2Params.put("dev_name", activityCode.device_name);
                jObjItem2Params.put("user_id", user_id);
                jObjItem2Params.put("created_time", TimeHelper.getCurrentISO8601Time());
                jsonArrayItems.put(jObjItem2Params);
            }

            if (promoCnt > 0) {
                JSONObject jObjItem3Params = new JSONObject();
                jObjItem3Params.put("uid", DeviceUtil.getUUID());
                jObjItem3Params.put("event_id", current_event_id);
                // The promo item uses a "PROMO_" prefix and promo_price times promoCnt as its
                // total, the same figure as transaction.promo.
                jObjItem3Params.put("transaction_uid", "PROMO_" + transactionUid);
                jObjItem3Params.put("cate_uid", mProduct.category_uid);
                jObjItem3Params.put("product_uid", mProduct.uid);
                jObjItem3Params.put("product_name", mProduct.name);
                jObjItem3Params.put("product_thumbnail_ref", mProduct.thumbnail_ref);
                jObjItem3Params.put("product_unit", mProduct.unit);
                jObjItem3Params.put("product_price", mProduct.price);
                jObjItem3Params.put("product_discount", mProduct.discount);
                jObjItem3Params.put("product_tax", 0);
                jObjItem3Params.put("product_predefined_amount", mProduct.predefined_amount);
                jObjItem3Params.put("product_promotional", mProduct.promotional);
                jObjItem3Params.put("product_token_number", mProduct.token_number);
                jObjItem3Params.put("product_invoicable", mProduct.invoiceable);
                jObjItem3Params.put("product_express", mProduct.expressable);
                jObjItem3Params.put("quantity", promoCnt);
                jObjItem3Params.put("total_price", mProduct.promo_price * promoCnt);
                jObjItem3Params.put("modifiers", "");
                jObjItem3Params.put("vendor_id", mProduct.vendor_id);
                jObjItem3Params.put("dev_mac", activityCode.dev_mac);
                jObjItem3Params.put("dev_name", activityCode.device_name);
                jObjItem3Params.put("user_id", user_id);
                jObjItem3Params.put("created_time", TimeHelper.getCurrentISO8601Time());
                jsonArrayItems.put(jObjItem3Params);
            }
            jObjParams.put("items", jsonArrayItems);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Uses the OkHttp call that takes the content string first and the media type second.
        RequestBody rbContent = RequestBody.create(jObjParams.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().virtualPosTransactionSync(rbContent).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                showProgressDialog(false);
                // Saving locally, applying the sale to ChipData and opening the result screen
                // happen only after the server accepts the sale.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body() != null) {
                        DBManager.getInstance().addTransaction(transaction);
                        ChipData.getInstance().updateByTransaction(transaction, false);
                        gotoVirtualPosTransactionResult(transaction);

                    }
                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    // On a server error the screen stays open with its counters intact, so the
                    // user can slide again.
                    Toast.makeText(SingleVirtualPosActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // A network failure is handled the same way: the progress dialog closes, a message
                // is shown, and the screen stays open.
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                Toast.makeText(SingleVirtualPosActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**************************************************************************
     * Goto
     **************************************************************************/

    private void gotoVirtualPosTransactionResult(Transaction transaction) {
        // Passes only the uid; the full record was saved through DBManager just before this call.
        // finish() then takes this screen off the back stack.
        Intent intent = new Intent(this, VirtualPosTransactionResultActivity.class);
        intent.putExtra("uid", transaction.uid);
        startActivity(intent);
        finish();
    }

    /**************************************************************************
     * Event Listener
     **************************************************************************/

    @Override
    public void onClick(View v) {
        // Dispatches by view id, since one listener serves both the minus and plus images.
        if (v.getId() == R.id.img_minus) {
            minusCount();
        } else if (v.getId() == R.id.img_plus) {
            plusCount();
        }
    }
}
