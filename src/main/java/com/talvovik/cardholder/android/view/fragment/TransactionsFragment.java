/*
 * Shows the stored transactions and transfers as one list and runs the cancellation of a single
 * transaction. On each resume a background thread reads transactions and PA transfers from
 * DBManager, drops ticket sales, sorts the rest and hands them to the adapter on the UI thread.
 * The adapter is given this fragment and calls showTransactionQRCode and revertTransaction. A
 * confirmed revert stores the transaction in mCancelTransaction, which both result launchers read.
 * Balance reloads go: chip check, QR scan, database update, barcode screen, result screen. Other
 * types go: limit check, barcode screen, QR scan, database update, result screen.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.SortList;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.QRCode;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.activity.transaction.TransactionBarcodeActivity;
import com.talvovik.cardholder.android.view.activity.transaction.TransactionResultActivity;
import com.talvovik.cardholder.android.view.adapter.TransactionTransferAdapter;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "TransactionsFragment";

    /**
     * Set by the one-argument constructor and replaced in onCreateView by the real host, so it is
     * non-null once the view exists.
     */
    private MainActivity activity;
    /**
     * Backing list of mAdapter, holding Transaction and PATransfer objects mixed, which is why it
     * is typed as Object; loadData replaces its contents only on the UI thread.
     */
    private List<Object> dataList;

    private TransactionTransferAdapter mAdapter;
    /**
     * Transaction being canceled. It is set by cancelTransaction and read by both launcher
     * callbacks and showTransactionResult, so it must be set before either launcher is started.
     */
    private Transaction mCancelTransaction;

    /**
     * Returns from the barcode scanner with the scanned text in the "code" extra.
     */
    private ActivityResultLauncher<Intent> scanBarcodeResultLauncher;
    /**
     * Returns from TransactionBarcodeActivity opened with the "cancel" extra set.
     */
    private ActivityResultLauncher<Intent> showCancelTransactionQRResultLauncher;
    // Required empty public constructor
    public TransactionsFragment() {
    }

    /**
     * An instance the system rebuilds through the empty constructor gets activity from its host
     * in onCreateView.
     */
    public TransactionsFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);
        // Replaces any activity passed to the constructor, so an instance rebuilt through the
        // empty constructor still has its host.
        activity = (MainActivity) requireActivity();

        // Must run before initUI, which attaches the mAdapter created here to the list.
        initVariable();
        initUI(view);

        return view;
    }

    private void initVariable() {
        dataList = new ArrayList<>();
        mAdapter = new TransactionTransferAdapter(activity, this, dataList);

        // The rescan counter read by scanQRAgain starts at zero each time the view is created.
        CachedData.setInt("dchip_scan_cnt",0);
        // Results other than RESULT_OK, or results with no data, are ignored. A code whose parse
        // status is not valid goes to scanQRAgain, with the status number in the message.
        scanBarcodeResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {

                Intent data = result.getData();
                if(data == null) return;
                String code = data.getStringExtra("code");
                QRCode qrCode = QRUtil.parseQRCode(code, true);
                if(qrCode.status != QRCode.STATUS_VALID) {
                    scanQRAgain(String.format(getString(R.string.error_invalid_qr), String.valueOf(qrCode.status)));
                    return;
                }
                String msg = "";
                // Only the first failing check sets msg. For example, a scanned transaction with
                // the same type but a different uid yields the "UID" message, and balance is then
                // never compared.
                if(!qrCode.type.equals("Transaction")) {
                    msg = getString(R.string.something_went_wrong);
                }
                else {
                    Transaction scanedTransaction = qrCode.transaction;
                    if(mCancelTransaction == null) {
                        msg = getString(R.string.something_went_wrong);
                    }
                    else if(scanedTransaction.type != mCancelTransaction.type) {
                        msg = String.format(getString(R.string.error_invalid_qr), "TYPE");
                    }
                    else if(!scanedTransaction.uid.equals(mCancelTransaction.uid)) {
                        msg = String.format(getString(R.string.error_invalid_qr), "UID");
                    }
                    else if(scanedTransaction.balance != mCancelTransaction.balance) {
                        msg = String.format(getString(R.string.error_invalid_qr), "BALANCE");
                    }
                }

                // An empty msg means the scanned code matched type, uid and balance of
                // mCancelTransaction.
                if(!StringHelper.isEmpty(msg)) {
                    DialogUtil.AlertDialog(activity, msg);
                }
                else {
                    CachedData.setInt("dchip_scan_cnt",0);

                    // mark as canceled
                    mCancelTransaction.status = Transaction.TRANSACTION_CANCELED;
                    // The changed record is flagged as unsynced before the SYNC_TRANSACTIONS
                    // service is started below.
                    mCancelTransaction.is_synced = false;

                    // The database row is written before the chip state is updated and the sync is
                    // started.
                    DBManager.getInstance().updateTransaction(mCancelTransaction);

                    ChipData.getInstance().updateByTransaction(mCancelTransaction, true);

                    App.startService("SYNC_TRANSACTIONS");

                    // A balance reload still has to show its cancel barcode, and the second
                    // launcher then opens the result screen. Other types have already shown the
                    // barcode before this scan, so they go straight to the result.
                    if(mCancelTransaction.type == Transaction.TYPE_BALANCE) {
                        Intent intent = new Intent(activity, TransactionBarcodeActivity.class);
                        intent.putExtra("uid", mCancelTransaction.uid);
                        intent.putExtra("cancel", true);
                        showCancelTransactionQRResultLauncher.launch(intent);
                    }
                    else {
                        showTransactionResult();
                    }

                }
            }
        });


        // Runs for any result code. For a balance reload the barcode screen is the last step, so
        // the result follows. For other types it is the first step, so the cancel QR scan starts
        // next.
        showCancelTransactionQRResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if(mCancelTransaction.type == Transaction.TYPE_BALANCE)
                showTransactionResult();
            else {
                final String msg = getString(R.string.msg_scan_cancel_qr);
                activity.scanBarcode(scanBarcodeResultLauncher, msg);
            }
        });
    }

    private void initUI(View view) {
        ListView lst_transaction_list = view.findViewById(R.id.lst_transaction_list);
        lst_transaction_list.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the list shows the canceled status after returning from the
        // result screen.
        loadData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that other menus put in the shared menu before inflating this fragment's
        // menu.
        menu.clear();

        inflater.inflate(R.menu.transaction, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Starts the same sync service that a successful cancel starts.
        if (itemId == R.id.action_sync) {
            App.startService("SYNC_TRANSACTIONS");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

    }

    private void loadData() {

        // The database reads and the sort run off the main thread, and only the finished list is
        // posted back.
        new Thread(() -> {
            ArrayList<Transaction> transactionList = new ArrayList<>();
            ArrayList<PATransfer> paTransferList = new ArrayList<>();
            ArrayList<Object> list = new ArrayList<>();
            DBManager.getInstance().getTransactions(transactionList);
            DBManager.getInstance().getPATransfers(paTransferList);
            for(Transaction transaction : transactionList) {
                // Ticket-sale transactions are never listed; every PA transfer is added.
                if(transaction.type != Transaction.TYPE_TICKET_SALE)
                    list.add(transaction);
            }
            list.addAll(paTransferList);

            // Sorts the mixed list in place, in the order SortList defines, before it reaches the
            // adapter.
            SortList.sortTransactionAndTransfer(list);

            // Reads the field once into a local variable so the null check and the post use the
            // same reference. If it is null, the loaded data is dropped.
            MainActivity activity = this.activity;
            if(activity == null) return;
            // dataList backs the adapter, so it is cleared, refilled and notified together on the
            // UI thread.
            activity.runOnUiThread(() -> {
                dataList.clear();
                dataList.addAll(list);
                mAdapter.notifyDataSetChanged();
            });
        }).start();

    }

    /**
     * Shows the transaction encoded by QRUtil in a dialog whose callback does nothing.
     */
    public void showTransactionQRCode(Transaction transaction) {
        String content = QRUtil.getTransactionQR(transaction);
        DialogUtil.QRCodeDialog(activity, content, o -> {});
    }

    /**
     * Returns without a dialog for transactions that are already canceled and for refund or
     * transfer types. Otherwise cancellation starts only if the user confirms.
     */
    public void revertTransaction(Transaction transaction) {
        if(transaction.status == Transaction.TRANSACTION_CANCELED) return;

        if(transaction.type == Transaction.TYPE_REFUND || transaction.type == Transaction.TYPE_TRANSFER) return;

        DialogUtil.ConfirmDialog(activity, getString(R.string.msg_cancel_transaction), o -> {
            cancelTransaction(transaction);
        }, false);
    }

    private void cancelTransaction(Transaction transaction) {
        // Stored in the field because the launcher callbacks that finish the cancel run later and
        // read it from there.
        mCancelTransaction = transaction;

        if(mCancelTransaction.type == Transaction.TYPE_BALANCE) {
            cancelReloadTransaction();
        }
        else {
            cancelOtherTransaction();
        }
    }

    private void cancelReloadTransaction() {
        long chipBalance = ChipData.getInstance().balance;
        long chipPromo = ChipData.getInstance().promo;
        // Reversing a reload needs the chip to still hold the reloaded amounts. For example, a
        // chip balance of 500 against a transaction balance of 800 shows the insufficient-balance
        // toast, and nothing is scanned.
        if(chipBalance < mCancelTransaction.balance || chipPromo < mCancelTransaction.promo) {
            Toast.makeText(activity, getString(R.string.error_insufficient_balance), Toast.LENGTH_SHORT).show();
            return;
        }
        final String msg = getString(R.string.msg_scan_cancel_qr);
        // The balance-reload path scans first; the barcode screen comes after the database update.
        activity.scanBarcode(scanBarcodeResultLauncher, msg);
    }

    private void cancelOtherTransaction() {
        // The cached limits are multiplied by 100 before they are compared with chip values; the
        // default 25000 gives 2500000. A chip balance of 2400000 plus a transaction balance of
        // 150000 reaches 2550000, which is over the limit, so the exceed toast is shown.
        long maxBalance = CachedData.getInt("max_chip_balance", 25000) * 100L;
        long maxPromo = CachedData.getInt("max_chip_promo", 10000) * 100L;
        long chipBalance = ChipData.getInstance().balance;
        long chipPromo = ChipData.getInstance().promo;
        if(chipBalance + mCancelTransaction.balance > maxBalance || chipPromo + mCancelTransaction.promo > maxPromo) {
            Toast.makeText(activity, getString(R.string.error_exceed_balance), Toast.LENGTH_SHORT).show();
            return;
        }

        // For non-reload types the barcode screen comes first, and its return starts the scan.
        Intent intent = new Intent(activity, TransactionBarcodeActivity.class);
        intent.putExtra("uid", mCancelTransaction.uid);
        intent.putExtra("cancel", true);
        showCancelTransactionQRResultLauncher.launch(intent);
    }

    private void showTransactionResult() {
        // Opens the result screen in cancel mode for the uid of mCancelTransaction, with the fixed
        // message "Canceled".
        Intent intent = new Intent(activity, TransactionResultActivity.class);
        intent.putExtra("uid", mCancelTransaction.uid);
        intent.putExtra("cancel", true);
        intent.putExtra("message", "Canceled");
        startActivity(intent);
    }



    private void scanQRAgain(String message) {
        // Once the cached count is 1 or more, only a toast is shown. Below that, a dialog offers a
        // rescan that reopens the same scanner launcher.
        int scan_cnt = CachedData.getInt("dchip_scan_cnt", 0);
        if(scan_cnt >= 1) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
        else {
            DialogUtil.ScanQRAgainDialog(activity, scan_cnt, new NotifyConfirm() {
                @Override
                public void onConfirm(Object param) {
                    final String msg = getString(R.string.msg_scan_cancel_qr);
                    activity.scanBarcode(scanBarcodeResultLauncher, msg);
                }
            });
        }
    }
}
