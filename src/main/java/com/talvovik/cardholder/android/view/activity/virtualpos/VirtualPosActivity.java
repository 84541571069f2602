/*
 * A self-service sale screen that spends a chip's stored balance, promo credit and tokens on
 * products that a device offers. The device comes from the launching intent. The chip's funds are
 * read once at start, and the product list is fetched from the API. A tap moves one unit of a
 * product into the token, promo or balance cart, in that order of preference and only if the funds
 * cover it; a long press drops that product's entry from every cart. Pay sends all three carts as
 * one sale. When the server accepts it, the sale is stored locally, applied to the chip data and
 * the result screen opens.
 */
package com.talvovik.cardholder.android.view.activity.virtualpos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.ActivityCode;
import com.talvovik.cardholder.android.model.Cart;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.Product;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.adapter.ProductAdapter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirtualPosActivity extends BaseActivity {
    /**
     * Device taken from the "activityCode" intent extra; its dev_mac picks the products to load
     * and tags the sale, and its device_name is shown as the vendor name.
     */
    private ActivityCode activityCode;
    private TextView txtVendorName;
    private GridView grdProduct;
    private TextView txtBalance;
    private Button btnPay;
    /**
     * Cart totals, rebuilt from the three cart lists on every updateView call, so they are for
     * display only.
     */
    private TokenAmount cartTokenAmount;
    private long cartPromo;
    private long cartBalance;
    /**
     * Snapshot of the chip's funds, taken once in initVariable; the validate methods check against
     * these values, which are not re-read while the screen is open.
     */
    private long chipBalance;
    private TokenAmount chipTokenAmount;
    private long chipPromo;
    /**
     * The same list instance is handed to the adapter, so products are replaced in place and never
     * by assigning a new list.
     */
    private ArrayList<Product> mProducts;
    private ProductAdapter adpProduct;
    /**
     * The three carts are also shared by reference with the adapter; they must be changed in place
     * and followed by notifyDataSetChanged, which updateView does.
     */
    private List<Cart> arrTokenCarts;
    private List<Cart> arrPromoCarts;
    private List<Cart> arrBalanceCarts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_pos);
        // initVariable finishes the activity when no device code arrives, and initUI would then
        // fail on the null code, so the isFinishing check has to sit between them.
        initVariable();
        if (isFinishing()) return;
        initUI();
        updateView();
    }

    private void initVariable() {
        // Without a device code there is nothing to sell from, so the screen reports an error and
        // closes.
        activityCode = (ActivityCode) getIntent().getExtras().get("activityCode");
        if (activityCode == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cartBalance = 0;
        cartPromo = 0;
        cartTokenAmount = new TokenAmount();

        chipBalance = ChipData.getInstance().balance;
        chipTokenAmount = ChipData.getInstance().tokenAmount();
        chipPromo = ChipData.getInstance().promo;

        mProducts = new ArrayList<>();

        arrTokenCarts = new ArrayList<>();
        arrPromoCarts = new ArrayList<>();
        arrBalanceCarts = new ArrayList<>();

        adpProduct = new ProductAdapter(
                this,
                mProducts,
                arrTokenCarts,
                arrPromoCarts,
                arrBalanceCarts);

        // The request starts before initUI has run, but its result is handled in a callback that
        // runs later, so the grid and adapter exist by the time the products arrive.
        loadProducts();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation click closes the screen; the carts are not kept.
        setActionBar(toolbar, false, true, v -> finish());

        txtVendorName = findViewById(R.id.txt_vendor_name);
        txtVendorName.setText(activityCode.device_name);

        grdProduct = findViewById(R.id.grid_products);
        grdProduct.setAdapter(adpProduct);
        setGrdProductsListener();

        txtBalance = findViewById(R.id.txt_balance);

        btnPay = findViewById(R.id.btn_pay);
        // The activity is its own click listener, and onClick routes the pay button to
        // syncTransaction.
        btnPay.setOnClickListener(this);
    }

    private void updateView() {
        // Display format: balance total, then promo total, then token count. When tokens are
        // carted but no promo is, a zero promo amount is still written, so the token count always
        // stays the third field. For example, a balance of 1500, no promo and 2 tokens gives "1500
        // | 0 | 2" in currency form, and a balance alone shows just "1500".
        String value = "";
        cartBalance = 0;
        cartPromo = 0;
        cartTokenAmount = new TokenAmount();

        for (Cart cart : arrTokenCarts) {
            cartTokenAmount.addToken(cart.product.token_number, cart.quantity);
        }
        for (Cart cart : arrPromoCarts) {
            cartPromo += cart.product.promo_price * cart.quantity;
        }
        for (Cart cart : arrBalanceCarts) {
            cartBalance += cart.product.getPrice() * cart.quantity;
        }

        value = StringHelper.getCurrencyNumber(cartBalance);
        if (cartPromo > 0) {
            value += " | " + StringHelper.getCurrencyNumber(cartPromo);
            if (cartTokenAmount.count() > 0) {
                value += " | " + cartTokenAmount.count();
            }
        } else {
            if (cartTokenAmount.count() > 0) {
                value += " | " + StringHelper.getCurrencyNumber(cartPromo);
                value += " | " + cartTokenAmount.count();
            }
        }

        txtBalance.setText(value);

        // Pay is enabled only while at least one cart has an entry.
        btnPay.setEnabled(arrBalanceCarts.size() + arrTokenCarts.size() + arrPromoCarts.size() > 0);
        adpProduct.notifyDataSetChanged();
    }

    /**
     * The current event uid is read from the cache, with an empty string as the default, and sent
     * along with the device MAC to fetch that device's products.
     */
    private void loadProducts() {
        String eventUid = CachedData.getString("current_event_uid", "");

        ApiClient.getService()
                .getVirtualDeviceProducts(
                        eventUid,
                        activityCode.dev_mac
                ).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    // The list is cleared and refilled rather than replaced, because the adapter
                    // holds this same instance.
                    mProducts.clear();
                    mProducts.addAll(response.body());
                    adpProduct.notifyDataSetChanged();

                } else {
                    String message = getString(R.string.something_went_wrong);
                    // The server's error text replaces the generic message whenever an error body
                    // is present.
                    if (response.errorBody() != null)
                        message = ApiClient.getError(response.errorBody());
                    Toast.makeText(VirtualPosActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable throwable) {
                showProgressDialog(false);
                throwable.printStackTrace();
                call.cancel();
                Toast.makeText(VirtualPosActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setGrdProductsListener() {
        // A tap adds one unit of the product at that grid position, and a long press removes it.
        // The position indexes mProducts, which is the list the adapter shows.
        grdProduct.setOnItemClickListener((parent, view, position, id) -> {
            Product product = mProducts.get(position);
            calculateCart(product);
        });
        grdProduct.setOnItemLongClickListener((parent, view, position, id) -> {
            Product product = mProducts.get(position);
            removeProductFromCarts(product);
            // Returning true consumes the long press, so a tap is not fired as well.
            return true;
        });
    }

    /**
     * Picks one cart for a single unit, in a fixed order: token first, then promo, then balance.
     * The first check that passes decides the cart. A repeat of an existing entry increments its
     * quantity, and a new entry is put at the front of its list. If no check passes, nothing is
     * added but the view still refreshes. Because tokens win, a token product goes to balance only
     * once the chip's tokens of that number are used up.
     */
    public void calculateCart(Product product) {
        if (validateToken(product)) {
            int index = getTokenCartIndex(product.uid, product.token_number);
            if (index > -1) {
                arrTokenCarts.get(index).plusOne();
            } else {
                arrTokenCarts.add(0, new Cart(product, 1));
            }
        } else if (validatePromo(product)) {
            int index = getPromoCartIndex(product.uid, product.promo_price);
            if (index > -1) {
                arrPromoCarts.get(index).plusOne();
            } else {
                arrPromoCarts.add(0, new Cart(product, 1));
            }
        } else if (validateBalance(product)) {
            int index = getBalanceCartIndex(product.uid, product.getPrice());
            if (index > -1) {
                arrBalanceCarts.get(index).plusOne();
            } else {
                arrBalanceCarts.add(0, new Cart(product, 1));
            }
        }
        updateView();
    }


    /**
     * Finds the first token cart entry with the same product uid and token number, or returns -1.
     * The promo and balance versions below match on price in the same way.
     */
    private int getTokenCartIndex(String uid, int tokenNumber) {
        for (int index = 0 ; index < arrTokenCarts.size() ; index++) {
            Cart cart = arrTokenCarts.get(index);
            if (cart.product.uid.equals(uid) && cart.product.token_number == tokenNumber)
                return index;
        }
        return -1;
    }
    private int getPromoCartIndex(String uid, long price) {
        for (int index = 0 ; index < arrPromoCarts.size() ; index++) {
            Cart cart = arrPromoCarts.get(index);
            if (cart.product.uid.equals(uid) && cart.product.promo_price == price)
                return index;
        }
        return -1;
    }
    private int getBalanceCartIndex(String uid, long price) {
        for (int index = 0 ; index < arrBalanceCarts.size() ; index++) {
            Cart cart = arrBalanceCarts.get(index);
            if (cart.product.uid.equals(uid) && cart.product.getPrice() == price)
                return index;
        }
        return -1;
    }

    /**
     * Removes the product's whole entry from each cart where it appears, not just one unit. The
     * lookups use the product's current token number and prices, so a product may be in all three
     * carts and be cleared from each. removeAll drops every element equal to the matched cart, as
     * Cart.equals decides.
     */
    private void removeProductFromCarts(Product product) {
        int balanceIndex = getBalanceCartIndex(product.uid, product.getPrice());
        if (balanceIndex > -1) {
            List<Cart> cartList = new ArrayList<>();
            cartList.add(arrBalanceCarts.get(balanceIndex));
            arrBalanceCarts.removeAll(cartList);
        }
        int promoIndex = getPromoCartIndex(product.uid, product.promo_price);
        if (promoIndex > -1) {
            List<Cart> cartList = new ArrayList<>();
            cartList.add(arrPromoCarts.get(promoIndex));
            arrPromoCarts.removeAll(cartList);
        }
        int tokenIndex = getTokenCartIndex(product.uid, product.token_number);
        if (tokenIndex > -1) {
            List<Cart> cartList = new ArrayList<>();
            cartList.add(arrTokenCarts.get(tokenIndex));
            arrTokenCarts.removeAll(cartList);
        }
        updateView();
    }


    /**
     * Returns true only if one more unit still fits within the chip's tokens of this product's
     * number. The count includes every carted unit with that token number, whatever the product.
     * For example, with token2 = 3 and two units already carted, 3 > 2 passes; after the third
     * unit, 3 > 3 fails. A token number of 0, or one outside 1 to 5, never uses tokens.
     */
    private boolean validateToken(Product product) {
        int tokenNumber = product.token_number;
        if (tokenNumber == 0) {
            return false;
        }
        int count = 0;
        for (Cart cart : arrTokenCarts) {
            if (cart.product.token_number == tokenNumber)
                count += cart.quantity;
        }
        switch (tokenNumber) {
            case 1:
                return chipTokenAmount.token1 > count;
            case 2:
                return chipTokenAmount.token2 > count;
            case 3:
                return chipTokenAmount.token3 > count;
            case 4:
                return chipTokenAmount.token4 > count;
            case 5:
                return chipTokenAmount.token5 > count;
            default:
                return false;
        }
    }

    /**
     * Only products marked promotional qualify, and the carted promo total plus this product's
     * promo price must not go over the chip's promo. For example, with promo 1000 and 600 already
     * carted, a 400 item passes (1000 >= 1000), and a 401 item falls through to the balance check.
     */
    private boolean validatePromo(Product product) {
        int total = 0;
        for (Cart cart : arrPromoCarts) {
            total += cart.product.promo_price * cart.quantity;
        }
        return product.promotional && this.chipPromo >=  total + product.promo_price;
    }

    /**
     * Same check as for promo, but using getPrice and the chip balance; there is no promotional
     * requirement here.
     */
    private boolean validateBalance(Product product) {
        int total = 0;
        for (Cart cart : arrBalanceCarts) {
            total += cart.product.getPrice() * cart.quantity;
        }
        return this.chipBalance >= total + product.getPrice();
    }

    /**
     * Without a positive cached event id the method returns quietly, before the progress dialog is
     * shown, so a tap on pay then does nothing.
     */
    private void syncTransaction() {
        int eventId = CachedData.getInt("event_id", 0);
        if (eventId < 1) {
            return;
        }
        String eventDChipId = DeviceUtil.getEventDChipId();
        int userId = CachedData.getInt("user_id", 0);
        showProgressDialog(true);
        // The totals are recomputed from the carts here rather than read from the cart fields;
        // they feed both the stored Transaction and the JSON body.
        int balance = 0;
        for (Cart cart : arrBalanceCarts) {
            balance += cart.product.getPrice() * cart.quantity;
        }
        int promo = 0;
        for (Cart cart : arrPromoCarts) {
            promo += cart.product.promo_price * cart.quantity;
        }
        TokenAmount tokenAmount = new TokenAmount();
        for (Cart cart : arrTokenCarts) {
            tokenAmount.addToken(cart.product.token_number, cart.quantity);
        }
        JSONObject transactionObj = new JSONObject();
        // The sale uid also prefixes each item's transaction_uid: balance items use it as is, and
        // token and promo items carry "TOKEN_" and "PROMO_" in front of it. The group uid is sent
        // only in the JSON body.
        String uid = DeviceUtil.getUUID();
        String groupUid = DeviceUtil.getUUID();
        // This Transaction object is not sent itself. The callback keeps it to store locally and
        // to apply to the chip data once the server accepts the sale.
        Transaction transaction = new Transaction();
        transaction.event_id = eventId;
        transaction.uid = uid;
        transaction.trans_number = "000000000";
        transaction.payment_type = Transaction.PAYMENT_TYPE_DCHIP;
        transaction.nfc_id = eventDChipId;
        transaction.dev_mac = activityCode.dev_mac;
        transaction.operator_name = activityCode.device_name;
        transaction.type = Transaction.TYPE_SALE;
        transaction.status = 1;
        transaction.balance = balance;
        transaction.tip_balance = 0;
        transaction.transferred_balance = 0;
        transaction.promo = promo;
        transaction.token_detail = tokenAmount.tokenDetail();
        transaction.created_time = TimeHelper.getCurrentISO8601Time();

        try {
            transactionObj.put("uid", transaction.uid);
            transactionObj.put("group_uid", groupUid);
            transactionObj.put("event_id", transaction.event_id);
            transactionObj.put("balance", transaction.balance);
            transactionObj.put("tax", 0);
            transactionObj.put("promo", transaction.promo);
            transactionObj.put("token_detail", transaction.token_detail);
            transactionObj.put("dev_mac", transaction.dev_mac);
            transactionObj.put("dev_name", transaction.operator_name);
            transactionObj.put("area_name", activityCode.area_name);
            transactionObj.put("nfc_id", transaction.nfc_id);
            transactionObj.put("above_18", true);
            transactionObj.put("created_time", transaction.created_time);

            JSONArray itemArr = new JSONArray();
            JSONObject itemObj;
            // Each cart's items are written only when that cart's total is positive, so lines
            // whose sum is zero are left out. Every item gets a fresh uid and its own timestamp.
            if (balance > 0) {
                for (Cart cart : arrBalanceCarts) {
                    Product product = cart.product;
                    itemObj = new JSONObject();
                    itemObj.put("uid", DeviceUtil.getUUID());
                    itemObj.put("event_id", eventId);
                    itemObj.put("transaction_uid", uid);
                    itemObj.put("cate_uid", product.category_uid);
                    itemObj.put("product_uid", product.uid);
                    itemObj.put("product_name", product.name);
                    itemObj.put("product_thumbnail_ref", product.thumbnail_ref);
                    itemObj.put("product_unit", product.unit);
                    // product_price holds the raw price field, while total_price is based on
                    // getPrice().
                    itemObj.put("product_price", product.price);
                    itemObj.put("product_discount", product.discount);
                    itemObj.put("product_tax", 0);
                    itemObj.put("product_predefined_amount", product.predefined_amount);
                    itemObj.put("product_promotional", product.promotional);
                    itemObj.put("product_token_number", product.token_number);
                    itemObj.put("product_invoicable", product.invoiceable);
                    itemObj.put("product_express", product.expressable);
                    itemObj.put("quantity", cart.quantity);
                    itemObj.put("total_price", cart.quantity * product.getPrice());
                    itemObj.put("modifiers", "");
                    itemObj.put("vendor_id", product.vendor_id);
                    itemObj.put("dev_mac", activityCode.dev_mac);
                    itemObj.put("dev_name", activityCode.device_name);
                    itemObj.put("user_id", userId);
                    itemObj.put("created_time", TimeHelper.getCurrentISO8601Time());
                    itemArr.put(itemObj);
                }
            }
            if (tokenAmount.count() > 0) {
                for (Cart cart : arrTokenCarts) {
                    Product product = cart.product;
                    itemObj = new JSONObject();
                    itemObj.put("uid", DeviceUtil.getUUID());
                    itemObj.put("event_id", eventId);
                    itemObj.put("transaction_uid", "TOKEN_" + uid);
                    itemObj.put("cate_uid", product.category_uid);
                    itemObj.put("product_uid", product.uid);
                    itemObj.put("product_name", product.name);
                    itemObj.put("product_thumbnail_ref", product.thumbnail_ref);
                    itemObj.put("product_unit", product.unit);
                    itemObj.put("product_price", product.price);
                    itemObj.put("product_discount", product.discount);
                    itemObj.put("product_tax", 0);
                    itemObj.put("product_predefined_amount", product.predefined_amount);
                    itemObj.put("product_promotional", product.promotional);
                    itemObj.put("product_token_number", product.token_number);
                    itemObj.put("product_invoicable", product.invoiceable);
                    itemObj.put("product_express", product.expressable);
                    itemObj.put("quantity", cart.quantity);
                    // Token items take no money, so their total price is 0; the tokens are counted
                    // through token_detail on the transaction.
                    itemObj.put("total_price", 0);
                    itemObj.put("modifiers", "");
                    itemObj.put("vendor_id", product.vendor_id);
                    itemObj.put("dev_mac", activityCode.dev_mac);
                    itemObj.put("dev_name", activityCode.device_name);
                    itemObj.put("user_id", userId);
                    itemObj.put("created_time", TimeHelper.getCurrentISO8601Time());
                    itemArr.put(itemObj);

                }
            }
            if (promo > 0) {
                for (Cart cart : arrPromoCarts) {
                    Product product = cart.product;
                    itemObj = new JSONObject();
                    itemObj.put("uid", DeviceUtil.getUUID());
                    itemObj.put("event_id", eventId);
                    itemObj.put("transaction_uid", "PROMO_" + uid);
                    itemObj.put("cate_uid", product.category_uid);
                    itemObj.put("product_uid", product.uid);
                    itemObj.put("product_name", product.name);
                    itemObj.put("product_thumbnail_ref", product.thumbnail_ref);
                    itemObj.put("product_unit", product.unit);
                    itemObj.put("product_price", product.price);
                    itemObj.put("product_discount", product.discount);
                    itemObj.put("product_tax", 0);
                    itemObj.put("product_predefined_amount", product.predefined_amount);
                    itemObj.put("product_promotional", product.promotional);
                    itemObj.put("product_token_number", product.token_number);
                    itemObj.put("product_invoicable", product.invoiceable);
                    itemObj.put("product_express", product.expressable);
                    itemObj.put("quantity", cart.quantity);
                    // Promo items are totalled at the promo price, not the regular price.
                    itemObj.put("total_price", product.promo_price * cart.quantity);
                    itemObj.put("modifiers", "");
                    itemObj.put("vendor_id", product.vendor_id);
                    itemObj.put("dev_mac", activityCode.dev_mac);
                    itemObj.put("dev_name", activityCode.device_name);
                    itemObj.put("user_id", userId);
                    itemObj.put("created_time", TimeHelper.getCurrentISO8601Time());
                    itemArr.put(itemObj);
                }
            }
            transactionObj.put("items", itemArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(transactionObj.toString(), ApiClient.MEDIA_TYPE);

        ApiClient.getService()
                .virtualPosTransactionSync(requestBody)
                .enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body() != null) {
                        // The local record and the chip funds change only after a successful
                        // response with a body. On an error or a failure the carts stay as they
                        // are, so the user can try again.
                        DBManager.getInstance().addTransaction(transaction);
                        ChipData.getInstance().updateByTransaction(transaction, false);
                        gotoVirtualPosTransactionResult(transaction);
                    }

                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null)
                        message = ApiClient.getError(response.errorBody());
                    Toast.makeText(VirtualPosActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable throwable) {
                showProgressDialog(false);
                throwable.printStackTrace();
                call.cancel();
                Toast.makeText(VirtualPosActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void gotoVirtualPosTransactionResult(Transaction transaction) {
        // Only the sale uid is passed on to the result screen. finish() closes this screen, so
        // going back cannot return to a cart that has already been paid.
        Intent intent = new Intent(this, VirtualPosTransactionResultActivity.class);
        intent.putExtra("uid", transaction.uid);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Pay is the only button handled here; other views that use this listener are ignored.
        if (v.getId() == R.id.btn_pay) {
            syncTransaction();
        }
    }
}
