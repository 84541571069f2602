/*
 * Shows the chip's state and leads into three flows. A scanned QR goes to handleScannedCode, which
 * sends it by type to check-in, virtual POS, kids pairing or transaction storage. Sharing goes
 * through showShareDialog, which collects the choices into lists and a one-element counter shared
 * with the row and Send listeners; sendShare checks them against ChipData, and shareFriend posts
 * them. activity is set only by the MainActivity constructor, and every entry point returns early
 * without it. Server answers update DBManager and ChipData first and then call updateView, so the
 * screen follows the stored state.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.ImageUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.ActivityCode;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.ParentData;
import com.talvovik.cardholder.android.model.QRCode;
import com.talvovik.cardholder.android.model.ShareOptionItem;
import com.talvovik.cardholder.android.model.ShareResponse;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.model.TokenAmount;
import com.talvovik.cardholder.android.model.TokenInfo;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.ParentQRCodeActivity;
import com.talvovik.cardholder.android.view.activity.access.CheckInActivity;
import com.talvovik.cardholder.android.view.activity.access.LocationBasedCheckInActivity;
import com.talvovik.cardholder.android.view.activity.access.NoAccessActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.tip.AutoTipActivity;
import com.talvovik.cardholder.android.view.activity.transaction.TransactionUploadFailActivity;
import com.talvovik.cardholder.android.view.activity.transaction.TransactionUploadSuccessActivity;
import com.talvovik.cardholder.android.view.activity.virtualpos.SingleVirtualPosActivity;
import com.talvovik.cardholder.android.view.activity.virtualpos.VirtualPosActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The home view: the chip id, balances, the pay QR, shortcuts, the scan hub and the share flow.
 * Everything is drawn from CachedData, ChipData and DBManager on each updateView, because the
 * view is rebuilt after purchases, refunds and logout and refreshed by the sync worker.
 * Listeners here are anonymous classes, not lambdas; the share sheet's Send and row clicks go
 * through ShareSendClickListener and ShareRowClickListener.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "AccountFragment";

    // ShareOptionItem.type of the final share sheet's options
    private static final int SHARE_EMAIL = 0;
    private static final int SHARE_COPY_LINK = 1;
    private static final int SHARE_OTHER = 2;

    /**
     * Null when built by the no-argument constructor, which the system uses to recreate fragments;
     * updateView, onClick and handleScannedCode then do nothing.
     */
    private MainActivity activity;

    /**
     * Set in initUI and read by updateView; they exist only while the fragment has a view.
     */
    private TextView txtCardId, txtBalance, txtPromo, txtConvertedAmount, txtAddOnToken, txtAccess, txtAutoTip;
    private LinearLayout layoutConvertedAmount;
    private ImageView imgQRCode, imgShare;

    /**
     * Registered in onCreate, before the fragment starts, as registerForActivityResult requires;
     * the scan card launches it.
     */
    private ActivityResultLauncher<Intent> scanBarcodeResultLauncher;
    /**
     * Kept so shareFriend can close the sheet after a successful share; each time the sheet opens,
     * a new one replaces it.
     */
    private BottomSheetDialog shareDialog;

    /**
     * This constructor leaves activity null, like every sibling's; only the MainActivity
     * constructor gives a working instance.
     */
    public AccountFragment() {}

    public AccountFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scanBarcodeResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled scan, or one that returns no data, is ignored.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            handleScannedCode(result.getData().getStringExtra("code"));
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        txtCardId = view.findViewById(R.id.txt_card_id);
        txtBalance = view.findViewById(R.id.txt_balance);
        txtPromo = view.findViewById(R.id.txt_promo);
        layoutConvertedAmount = view.findViewById(R.id.layout_converted_amount);
        txtConvertedAmount = view.findViewById(R.id.txt_converted_amount);
        txtAddOnToken = view.findViewById(R.id.txt_add_on_token);
        txtAccess = view.findViewById(R.id.txt_access);
        txtAutoTip = view.findViewById(R.id.txt_auto_tip);
        imgQRCode = view.findViewById(R.id.img_qr_code);
        imgShare = view.findViewById(R.id.img_share);

        // All taps go to onClick, which switches on the view id.
        view.findViewById(R.id.img_copy_id).setOnClickListener(this);
        imgShare.setOnClickListener(this);
        view.findViewById(R.id.layout_tokens).setOnClickListener(this);
        view.findViewById(R.id.layout_tickets).setOnClickListener(this);
        view.findViewById(R.id.layout_card).setOnClickListener(this);
        view.findViewById(R.id.card_reload).setOnClickListener(this);
        view.findViewById(R.id.card_auto_tip).setOnClickListener(this);
        view.findViewById(R.id.card_scan).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also redraws after the screens started from here (auto tip, scans) return.
        updateView();
    }

    /**
     * Re-reads the chip id, balances, token and ticket counts, the pay QR and the auto tip. The
     * sync worker may call it before the view exists; it then does nothing, and onResume draws.
     */
    public void updateView() {
        // Also covers a fragment built without MainActivity, whose views would be drawn from the
        // wrong context.
        if (getView() == null || activity == null) {
            return;
        }

        ChipData chipData = ChipData.getInstance();

        txtCardId.setText(DeviceUtil.getEventDChipId());

        txtBalance.setText(StringHelper.getCurrencySmall(chipData.balance));
        txtPromo.setText(StringHelper.getCurrencySmall(chipData.promo));

        // The converted line shows only when the event gives a rate other than 1.
        float currencyRate = CachedData.getFloat("currency_rate", 0);
        if (currencyRate > 0 && currencyRate != 1f) {
            layoutConvertedAmount.setVisibility(View.VISIBLE);
            // Example: a balance of 1000 at a rate of 1.5 shows 1500 after rounding. A missing
            // rate (0) or a rate of exactly 1 hides the line.
            txtConvertedAmount.setText(StringHelper.getPACurrencySmall(Math.round(chipData.balance * currencyRate)));
        } else {
            layoutConvertedAmount.setVisibility(View.GONE);
        }

        txtAddOnToken.setText(String.valueOf(chipData.getTokenCount()));
        // The ticket count is the number of active access transfers in the local database, not a
        // server value.
        txtAccess.setText(String.valueOf(DBManager.getInstance().getActiveAccessTransferCount()));

        txtAutoTip.setText(StringHelper.getFloatPercentSmall(CachedData.getInt("auto_tip", 0)));

        // The icon shows when the event allows sharing at least one of balance, promo, tokens or
        // tickets; showShareDialog then hides the rows that are not allowed.
        boolean canShare = CachedData.getBoolean("share_balance", false) || CachedData.getBoolean("share_promo", false)
                || CachedData.getBoolean("share_tokens", false) || CachedData.getBoolean("share_tickets", false);
        imgShare.setVisibility(canShare ? View.VISIBLE : View.GONE);

        String qrCode = QRUtil.getUserQRCode();
        if (StringHelper.isEmpty(qrCode)) {
            // With no user code, the image is cleared instead of keeping an older code.
            imgQRCode.setImageDrawable(null);
        } else {
            try {
                imgQRCode.setImageBitmap(ImageUtil.generateQRCode(qrCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (activity == null) {
            return;
        }

        if (view.getId() == R.id.img_copy_id) {
            activity.copyId2Clipboard();
        } else if (view.getId() == R.id.img_share) {
            if (CachedData.isIncognitoMode()) {
                // In incognito mode a tap sends the user to login instead of opening the sheet.
                activity.gotoLogin();
            } else {
                showShareDialog();
            }
        } else if (view.getId() == R.id.layout_tokens) {
            // The dialog lists only the token slots that hold at least one token.
            DialogUtil.TokenAmountDialog(activity, getTokenInfos());
        } else if (view.getId() == R.id.layout_tickets) {
            // AccessesFragment reads the flag and opens its "My accesses" tab.
            activity.isMyAccess = true;
            activity.replaceFragment(MainActivity.ACTIVE_VIEW.ACCESS);
        } else if (view.getId() == R.id.layout_card) {
            // The confirm callback is empty; the dialog only displays the user code.
            DialogUtil.QRCodeDialog(activity, QRUtil.getUserQRCode(), new NotifyConfirm() {
                @Override
                public void onConfirm(Object data) {
                }
            });
        } else if (view.getId() == R.id.card_reload) {
            activity.replaceFragment(MainActivity.ACTIVE_VIEW.RELOAD_BALANCE);
        } else if (view.getId() == R.id.card_auto_tip) {
            startActivity(new Intent(activity, AutoTipActivity.class));
        } else if (view.getId() == R.id.card_scan) {
            // The scanned text comes back through scanBarcodeResultLauncher to handleScannedCode.
            activity.scanBarcode(scanBarcodeResultLauncher, getString(R.string.scan_qr_code));
        }
    }

    //==============================
    //          Tokens
    //==============================

    private String getTokenName(int number) {
        return getString(R.string.token) + " " + number;
    }

    private int[] getChipTokens() {
        ChipData chipData = ChipData.getInstance();
        // The five slots in order, so index i is token number i + 1.
        return new int[]{chipData.token1, chipData.token2, chipData.token3, chipData.token4, chipData.token5};
    }

    /**
     * One row per token slot the chip holds, as "Token n" with its count.
     */
    private List<TokenInfo> getTokenInfos() {
        // Empty slots are skipped, so a chip without tokens gives an empty list.
        List<TokenInfo> tokenInfos = new ArrayList<>();
        int[] counts = getChipTokens();
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                tokenInfos.add(new TokenInfo(getTokenName(i + 1), counts[i]));
            }
        }
        return tokenInfos;
    }

    /**
     * The chip's tokens as the share sheet's choices; number is the token slot (1 to 5).
     */
    private List<Token> getShareTokens() {
        // New Token objects are built on every call, so each share sheet works on its own list.
        List<Token> tokens = new ArrayList<>();
        int[] counts = getChipTokens();
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                Token token = new Token();
                token.number = i + 1;
                token.name = getTokenName(i + 1);
                token.count = counts[i];
                tokens.add(token);
            }
        }
        return tokens;
    }

    //==============================
    //          Scan hub
    //==============================

    private void handleScannedCode(String code) {
        if (activity == null) {
            return;
        }

        // Parsed with false here; storeScannedTransaction parses the same code again with true
        // after storing it.
        QRCode qrCode = QRUtil.parseQRCode(code, false);
        if (qrCode.status != QRCode.STATUS_VALID) {
            // Any status other than valid shows that status number in an alert and stops.
            showInvalidQR(qrCode.status);
            return;
        }

        // A type that matches no branch below drops the scan without a message.
        String type = StringHelper.getNotNullString(qrCode.type);
        if (type.equals("CheckIn") || type.equals("CheckOut") || type.equals("Access")) {
            // A redeemed ticket whose colour the gate accepts lets the user through.
            PATransfer transfer = DBManager.getInstance().getAccessTransferByColors(qrCode.fastPassCode.access_colors);
            if (transfer == null) {
                startActivity(new Intent(activity, NoAccessActivity.class));
            } else {
                Intent intent = new Intent(activity, CheckInActivity.class);
                intent.putExtra("fastPassCode", qrCode.fastPassCode);
                intent.putExtra("accessColor", transfer.ticket_color);
                startActivity(intent);
            }
        } else if (type.equals("Location")) {
            Intent intent = new Intent(activity, LocationBasedCheckInActivity.class);
            intent.putExtra("fastPassCode", qrCode.fastPassCode);
            startActivity(intent);
        } else if (type.equals("Activity")) {
            ActivityCode activityCode = qrCode.activityCode;
            // Example: a productUIDList with one entry opens the single-product screen; a null
            // list or several entries open the full virtual POS.
            boolean isSingleProduct = activityCode.productUIDList != null && activityCode.productUIDList.length == 1;
            Intent intent = new Intent(activity, isSingleProduct ? SingleVirtualPosActivity.class : VirtualPosActivity.class);
            intent.putExtra("activityCode", activityCode);
            startActivity(intent);
        } else if (type.equals("Kids")) {
            // The parent record must be stored before its QR is shown; a failed insert stops with
            // a toast.
            if (!DBManager.getInstance().addParentData(new ParentData(qrCode.kidsCode))) {
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(activity, ParentQRCodeActivity.class);
            intent.putExtra("code", QRUtil.getParentQRCode(qrCode.kidsCode, true));
            startActivity(intent);
        } else if (type.equals("Transaction")) {
            // The raw code is passed on so it can be parsed again once the transaction is stored.
            storeScannedTransaction(code, qrCode.transaction);
        }
    }

    private void showInvalidQR(int status) {
        DialogUtil.AlertDialog(activity, String.format(getString(R.string.error_invalid_qr), String.valueOf(status)));
    }

    /**
     * Stores the scanned transaction, checks it back with parseQRCode(code, true), applies it to
     * the chip and uploads it.
     */
    private void storeScannedTransaction(String code, Transaction transaction) {
        // Stored first and only then parsed with true; an invalid result stops before the chip
        // changes or anything is uploaded.
        DBManager.getInstance().addTransaction(transaction);

        QRCode storedCode = QRUtil.parseQRCode(code, true);
        if (storedCode.status != QRCode.STATUS_VALID) {
            showInvalidQR(storedCode.status);
            return;
        }

        // The chip is updated locally before the upload, so the screen shows the change even when
        // the upload later fails.
        ChipData.getInstance().updateByTransaction(transaction, false);
        updateView();

        uploadTransaction(transaction);
    }

    /**
     * Uploads the transaction through ApiClient.syncBulkTransactions with the payload the sync
     * worker builds, off the main thread, then shows the success or the fail screen.
     */
    private void uploadTransaction(Transaction transaction) {
        // Captured so the background thread and its UI callback use the activity that started the
        // upload.
        final MainActivity mainActivity = activity;
        if (!DeviceUtil.isOnline(mainActivity)) {
            // Offline goes straight to the fail screen, which receives the transaction's uid.
            gotoTransactionUploadResult(mainActivity, transaction.uid, false);
            return;
        }

        final ArrayList<Transaction> transactions = new ArrayList<>();
        transactions.add(transaction);

        // 0 means no user is cached, and user_id is then left out of the payload.
        int user_id = CachedData.getInt("user_id", 0);
        final JSONArray jsonArray = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", transaction.uid);
            obj.put("event_id", transaction.event_id);
            obj.put("dchip_id", transaction.nfc_id);
            obj.put("transaction_number", transaction.trans_number);
            obj.put("type", transaction.type);
            obj.put("balance", transaction.balance);
            obj.put("promo", transaction.promo);
            obj.put("token_detail", transaction.token_detail);
            if (user_id > 0)
                obj.put("user_id", user_id);
            obj.put("operator_name", transaction.operator_name);
            obj.put("operator_dev_mac", transaction.dev_mac);
            obj.put("status", transaction.status);
            // Coordinates are sent only when both are non-zero.
            if (transaction.lat != 0 && transaction.lng != 0) {
                obj.put("lat", transaction.lat);
                obj.put("lng", transaction.lng);
            }
            obj.put("created_time", transaction.created_time);
            jsonArray.put(obj);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread because the call returns its status synchronously. Only a
                // status of 2 opens the success screen; any other value opens the fail screen.
                final int status = ApiClient.syncBulkTransactions(transactions, jsonArray);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gotoTransactionUploadResult(mainActivity, transaction.uid, status == 2);
                    }
                });
            }
        }).start();
    }

    private void gotoTransactionUploadResult(MainActivity mainActivity, String uid, boolean isUploaded) {
        Intent intent = new Intent(mainActivity, isUploaded ? TransactionUploadSuccessActivity.class : TransactionUploadFailActivity.class);
        intent.putExtra("uid", uid);
        mainActivity.startActivity(intent);
    }

    //==============================
    //          Share with a friend
    //==============================

    /**
     * The share sheet. Rows show as the event allows sharing them. The token and ticket rows
     * open their selection sheets (ShareRowClickListener, one instance per row); Send checks and
     * sends (ShareSendClickListener). selectedCount[0]
     * is the number of parts chosen (balance, promo, each token and ticket unit), kept by both.
     */
    private void showShareDialog() {
        // A new sheet is built on every open; the field then points to this one for shareFriend.
        shareDialog = new BottomSheetDialog(activity, R.style.BottomSheetTheme);
        shareDialog.setCancelable(true);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dlg_overlay_share, null);
        shareDialog.setContentView(dialogView);

        CheckBox checkShareBalance = dialogView.findViewById(R.id.check_share_balance);
        CheckBox checkSharePromo = dialogView.findViewById(R.id.check_share_promo);
        CheckBox checkShareToken = dialogView.findViewById(R.id.check_share_token);
        CheckBox checkShareAccess = dialogView.findViewById(R.id.check_share_access);
        EditText edtShareBalance = dialogView.findViewById(R.id.edt_share_balance);
        EditText edtSharePromo = dialogView.findViewById(R.id.edt_share_promo);
        View layoutShareToken = dialogView.findViewById(R.id.layout_share_token);
        View layoutShareTicket = dialogView.findViewById(R.id.layout_share_ticket);
        TextView txtShareToken = dialogView.findViewById(R.id.txt_share_token);
        TextView txtShareAccess = dialogView.findViewById(R.id.txt_share_access);
        TextView txtSelected = dialogView.findViewById(R.id.txt_selected);

        // Each row shows only when the event's cached flag allows it; hidden rows stay unchecked
        // and add nothing to the count.
        boolean isShareBalance = CachedData.getBoolean("share_balance", false);
        boolean isSharePromo = CachedData.getBoolean("share_promo", false);
        checkShareBalance.setVisibility(isShareBalance ? View.VISIBLE : View.GONE);
        edtShareBalance.setVisibility(isShareBalance ? View.VISIBLE : View.GONE);
        checkSharePromo.setVisibility(isSharePromo ? View.VISIBLE : View.GONE);
        edtSharePromo.setVisibility(isSharePromo ? View.VISIBLE : View.GONE);
        layoutShareToken.setVisibility(CachedData.getBoolean("share_tokens", false) ? View.VISIBLE : View.GONE);
        layoutShareTicket.setVisibility(CachedData.getBoolean("share_tickets", false) ? View.VISIBLE : View.GONE);

        List<Token> tokens = getShareTokens();
        // Ticket groups come from the local database, each with its transfer uids.
        List<AccessType> tickets = DBManager.getInstance().getDepositTickets();
        List<Token> selectedTokens = new ArrayList<>();
        List<AccessType> selectedTickets = new ArrayList<>();
        // A one-element array, so the anonymous listener and the two listener classes can share
        // and update the same count, which a captured local variable could not.
        long[] selectedCount = new long[]{0};

        List<ShareOptionItem> shareOptions = new ArrayList<>();
        shareOptions.add(new ShareOptionItem(SHARE_EMAIL, ContextCompat.getDrawable(activity, R.drawable.ic_share_email), getString(R.string.share_to_email)));
        shareOptions.add(new ShareOptionItem(SHARE_COPY_LINK, ContextCompat.getDrawable(activity, R.drawable.ic_share_link), getString(R.string.share_to_copy_link)));
        shareOptions.add(new ShareOptionItem(SHARE_OTHER, ContextCompat.getDrawable(activity, R.drawable.ic_share_other), getString(R.string.str_other)));

        // Any checkbox change recomputes the total, so unchecking a row removes its units from the
        // count.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showShareSelected(txtSelected, checkShareBalance, checkSharePromo, checkShareToken, selectedTokens, checkShareAccess, selectedTickets, selectedCount);
            }
        };
        checkShareBalance.setOnCheckedChangeListener(checkedChangeListener);
        checkSharePromo.setOnCheckedChangeListener(checkedChangeListener);
        checkShareToken.setOnCheckedChangeListener(checkedChangeListener);
        checkShareAccess.setOnCheckedChangeListener(checkedChangeListener);

        // The token row gets the ticket list and checkbox as its other row, and the ticket row
        // below gets the token ones, so either click recomputes the full total.
        layoutShareToken.setOnClickListener(new ShareRowClickListener(this, tokens, selectedTokens, txtShareToken, txtSelected,
                checkShareBalance, checkSharePromo, checkShareToken, selectedTickets, checkShareAccess, selectedCount));
        layoutShareTicket.setOnClickListener(new ShareRowClickListener(this, tickets, selectedTickets, txtShareAccess, txtSelected,
                checkShareBalance, checkSharePromo, checkShareAccess, selectedTokens, checkShareToken, selectedCount));

        // Send gets every input, list and checkbox of the sheet, together with the options for the
        // final share sheet.
        dialogView.findViewById(R.id.card_send).setOnClickListener(new ShareSendClickListener(this, edtShareBalance, txtShareToken, txtShareAccess,
                edtSharePromo, selectedCount, selectedTokens, selectedTickets, txtSelected, checkShareBalance, checkSharePromo, shareOptions, checkShareToken, checkShareAccess));

        shareDialog.show();
    }

    /**
     * Counts the chosen parts into selectedCount[0] and shows it; a row's units count only while
     * its checkbox is on.
     */
    private void showShareSelected(TextView txtSelected, CheckBox checkShareBalance, CheckBox checkSharePromo,
                                   CheckBox checkRow, List<?> selectedRow, CheckBox checkOther, List<?> selectedOther, long[] selectedCount) {
        long count = 0;
        // Example: balance and promo checked, with a checked token row that has 2 and 1 units
        // chosen, gives 1 + 1 + 3 = 5.
        if (checkShareBalance.isChecked()) count++;
        if (checkSharePromo.isChecked()) count++;
        if (checkRow.isChecked()) count += getSelectedUnits(selectedRow);
        if (checkOther.isChecked()) count += getSelectedUnits(selectedOther);

        selectedCount[0] = count;
        // Nothing chosen clears the text instead of showing "0".
        txtSelected.setText(count > 0 ? count + " " + activity.getString(R.string.s_selected) : "");
    }

    /**
     * Sums selectedCount over Token and AccessType entries; other objects add nothing, and an
     * empty list gives 0.
     */
    private static int getSelectedUnits(List<?> items) {
        int units = 0;
        for (Object item : items) {
            if (item instanceof Token) {
                units += ((Token) item).selectedCount;
            } else if (item instanceof AccessType) {
                units += ((AccessType) item).selectedCount;
            }
        }
        return units;
    }

    /**
     * Click on the token or the ticket row (ShareRowClickListener).
     */
    static void onShareRowClick(AccountFragment accountFragment, List items, List selectedRow, TextView txtRow, TextView txtSelected,
                                                     CheckBox checkShareBalance, CheckBox checkSharePromo, CheckBox checkRow, List selectedOther,
                                                     CheckBox checkOther, long[] selectedCount, View view) {
        accountFragment.selectShareItems(items, selectedRow, txtRow, txtSelected, checkShareBalance, checkSharePromo, checkRow, selectedOther, checkOther, selectedCount, view);
    }

    /**
     * Opens the token or ticket selection sheet over items (edited in place by the sheet) and
     * keeps what the user confirms in selectedRow.
     */
    @SuppressWarnings("unchecked")
    private void selectShareItems(List items, List selectedRow, TextView txtRow, TextView txtSelected,
                                  CheckBox checkShareBalance, CheckBox checkSharePromo, CheckBox checkRow, List selectedOther,
                                  CheckBox checkOther, long[] selectedCount, View view) {
        // One method serves both rows; the clicked view's id decides which sheet opens and which
        // hint is shown when nothing is chosen.
        final boolean isToken = view.getId() == R.id.layout_share_token;

        NotifyConfirm notify = new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {
                // Replaces the list instead of adding to it, so confirming the sheet again does
                // not count choices twice.
                selectedRow.clear();
                selectedRow.addAll((List) data);

                int units = getSelectedUnits(selectedRow);
                if (units > 0) {
                    txtRow.setText(units + " " + activity.getString(R.string.s_selected));
                } else {
                    txtRow.setText(isToken ? R.string.select_tokens : R.string.select_tickets);
                }
                // Ticks the row when something was chosen. A change of state also fires the shared
                // checked listener, and the total is recomputed explicitly below in either case.
                checkRow.setChecked(units > 0);

                showShareSelected(txtSelected, checkShareBalance, checkSharePromo, checkRow, selectedRow, checkOther, selectedOther, selectedCount);
            }
        };

        if (isToken) {
            DialogUtil.ShareTokenDialog(activity, (List<Token>) items, notify);
        } else {
            DialogUtil.ShareTicketDialog(activity, (List<AccessType>) items, notify);
        }
    }

    /**
     * Click on Send (ShareSendClickListener).
     */
    static void onShareSendClick(AccountFragment accountFragment, EditText edtShareBalance, TextView txtShareToken, TextView txtShareAccess,
                                                     EditText edtSharePromo, long[] selectedCount, List selectedTokens, List selectedTickets,
                                                     TextView txtSelected, CheckBox checkShareBalance, CheckBox checkSharePromo, List shareOptions,
                                                     CheckBox checkShareToken, CheckBox checkShareAccess, View view) {
        accountFragment.sendShare(edtShareBalance, edtSharePromo, selectedCount, selectedTokens, selectedTickets,
                checkShareBalance, checkSharePromo, shareOptions, checkShareToken, checkShareAccess);
    }

    /**
     * Checks the chosen amounts against the chip, then asks how to share (email, copy link,
     * other) and sends.
     */
    @SuppressWarnings("unchecked")
    private void sendShare(EditText edtShareBalance, EditText edtSharePromo, long[] selectedCount, List selectedTokens, List selectedTickets,
                           CheckBox checkShareBalance, CheckBox checkSharePromo, List shareOptions,
                           CheckBox checkShareToken, CheckBox checkShareAccess) {
        ChipData chipData = ChipData.getInstance();

        long balance = 0;
        if (checkShareBalance.isChecked()) {
            // Example: "12.34" in the field gives 1234, which must be above 0 and not above
            // chipData.balance.
            balance = getCents(edtShareBalance);
            if (balance <= 0) {
                Toast.makeText(activity, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            if (balance > chipData.balance) {
                Toast.makeText(activity, R.string.error_exceed_balance, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        long promo = 0;
        if (checkSharePromo.isChecked()) {
            // Promo is checked the same way, against chipData.promo.
            promo = getCents(edtSharePromo);
            if (promo <= 0) {
                Toast.makeText(activity, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
                return;
            }
            if (promo > chipData.promo) {
                Toast.makeText(activity, R.string.error_exceed_balance, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        TokenAmount tokenAmount = new TokenAmount();
        if (checkShareToken.isChecked()) {
            for (Token token : (List<Token>) selectedTokens) {
                // Each chosen slot adds its selectedCount under its token number (1 to 5).
                tokenAmount.addToken(token.number, token.selectedCount);
            }
        }
        // The token counts are checked together as one TokenAmount against the chip's own tokens.
        if (chipData.tokenAmount().isInsufficient(tokenAmount)) {
            Toast.makeText(activity, R.string.error_insufficient_balance, Toast.LENGTH_SHORT).show();
            return;
        }

        // The first selectedCount transfers of each ticket group are the ones shared.
        ArrayList<String> ticketUids = new ArrayList<>();
        if (checkShareAccess.isChecked()) {
            for (AccessType ticket : (List<AccessType>) selectedTickets) {
                // The loop also stops at the group's transfer count. Example: selectedCount 3 with
                // 2 uids shares both uids.
                for (int i = 0; i < ticket.selectedCount && i < ticket.transferUids.size(); i++) {
                    ticketUids.add(ticket.transferUids.get(i));
                }
            }
        }

        // Checked rows can still add up to nothing, for example a token row left checked with no
        // units; that case is refused here.
        if (balance == 0 && promo == 0 && tokenAmount.isEmpty() && ticketUids.isEmpty()) {
            Toast.makeText(activity, R.string.error_invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        final long shareBalance = balance;
        final long sharePromo = promo;
        final List<ShareOptionItem> options = (List<ShareOptionItem>) shareOptions;
        // The final sheet shows the selection total from selectedCount[0], not the amounts.
        DialogUtil.ShareFinalDialog(activity, (int) selectedCount[0], options, new NotifyConfirm() {
            @Override
            public void onConfirm(Object position) {
                // position is the index in options, so type is SHARE_EMAIL, SHARE_COPY_LINK or
                // SHARE_OTHER.
                final int type = options.get((Integer) position).type;
                if (type == SHARE_EMAIL) {
                    DialogUtil.ShareInputEmailDialog(activity, new NotifyConfirm() {
                        @Override
                        public void onConfirm(Object email) {
                            // Only the email option asks for an address; the other options pass
                            // null, and no friend_email is posted.
                            shareFriend(shareBalance, sharePromo, tokenAmount, ticketUids, (String) email, type);
                        }
                    });
                } else {
                    shareFriend(shareBalance, sharePromo, tokenAmount, ticketUids, null, type);
                }
            }
        });
    }

    /**
     * The amount typed, in cents: "12.34" gives 1234; commas are dropped as thousands separators.
     */
    private long getCents(EditText editText) {
        String amountStr = editText.getText().toString().replace(",", "");
        // Empty input gives 0, which sendShare rejects as an invalid amount.
        if (amountStr.isEmpty()) return 0;
        // Rounding instead of truncating keeps a float product just below a whole number, such as
        // 1233.9999, at 1234 cents.
        return Math.round(StringHelper.decodeFloat(amountStr) * 100.0f);
    }

    /**
     * Sends the share. The server answers with the friend's link and the debit of this chip;
     * the debit is stored and applied as MainActivity stores an accepted share.
     */
    private void shareFriend(long balance, long promo, TokenAmount tokenAmount, List<String> ticketUids, String friendEmail, int type) {
        activity.showProgressDialog(true);

        JSONObject params = new JSONObject();
        try {
            // Amounts are sent in the same cents that sendShare checked against the chip.
            params.put("event_uid", CachedData.getString("current_event_uid", ""));
            params.put("dchip_id", DeviceUtil.getEventDChipId());
            params.put("balance", balance);
            params.put("promo", promo);
            params.put("token_detail", tokenAmount.tokenDetail());
            // When no tickets are chosen, an empty array is sent.
            params.put("ticket_uids", new JSONArray(ticketUids));
            if (!StringHelper.isEmpty(friendEmail)) {
                params.put("friend_email", friendEmail);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RequestBody body = RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().shareFriend(body).enqueue(new Callback<ShareResponse>() {
            @Override
            public void onResponse(@NonNull Call<ShareResponse> call, @NonNull Response<ShareResponse> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    ShareResponse result = response.body();

                    Transaction transaction = result.transaction;
                    // Without a transaction or with an empty uid, nothing is stored or applied
                    // locally, but the link is still handled below.
                    if (transaction != null && !StringHelper.isEmpty(transaction.uid)) {
                        // The server's trans_id becomes trans_number and the operator name is
                        // fixed before the record is stored.
                        transaction.trans_number = transaction.trans_id;
                        transaction.operator_name = "walletco";

                        DBManager.getInstance().addTransaction(transaction);
                        ChipData.getInstance().updateByTransaction(transaction, false);
                    }

                    // The shared tickets leave this user on the server; the transfers sync drops
                    // them here.
                    if (!ticketUids.isEmpty()) {
                        App.startService("SYNC_TRANSFERS");
                    }

                    // Closed only after a successful answer; on failure the sheet stays open with
                    // its choices.
                    if (shareDialog != null) {
                        shareDialog.dismiss();
                    }
                    // Redraws from the updated ChipData, so the balance already shows the debit.
                    updateView();

                    sendShareLink(result.link, type);
                } else {
                    String message = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        // Text from ApiClient.getError replaces the generic message whenever an
                        // error body is present.
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ShareResponse> call, @NonNull Throwable t) {
                activity.showProgressDialog(false);
                t.printStackTrace();
                call.cancel();

                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Email: the server has mailed the link. Copy link: the link goes to the clipboard. Other:
     * the system chooser.
     */
    private void sendShareLink(String link, int type) {
        if (type == SHARE_EMAIL) {
            DialogUtil.AlertDialog(activity, activity.getString(R.string.success));
            return;
        }

        // Copy link and Other need a link; if it is empty, an error shows even though the share
        // has already been recorded above.
        if (StringHelper.isEmpty(link)) {
            Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        if (type == SHARE_COPY_LINK) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // The clipboard service may be missing; the toast still shows.
                clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
            }
            Toast.makeText(activity, R.string.msg_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            sendIntent.setType("text/plain");

            // The system chooser lets the user pick any app that accepts plain text.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_to_)));
        }
    }
}
