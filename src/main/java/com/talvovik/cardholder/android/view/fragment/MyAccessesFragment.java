/*
 * Shows the user's stored access tickets (PATransfer records read from the local database) in a
 * list, and lets the user redeem a ticket, email it to a friend, or upload it to another device.
 * To redeem, the user taps an unused row and confirms, and the barcode scanner opens. The scan
 * result callback checks the scanned code against the ticket's access color. On success the
 * fragment records a check-in, marks the transfer USED, starts a sync service and opens
 * RedeemAccessActivity. mRedeemTransfer carries the chosen ticket across the scanner round trip
 * and survives a rebuild through saved state. The list reloads on every resume and whenever
 * ServiceWorker posts "download_access".
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.QRUtil;
import com.talvovik.cardholder.android.common.utils.SortList;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.controller.service.ServiceWorker;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.FastPassCode;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.QRCode;
import com.talvovik.cardholder.android.model.TransferTicketResponse;
import com.talvovik.cardholder.android.view.activity.access.RedeemAccessActivity;
import com.talvovik.cardholder.android.view.activity.barcode.ScanBarcodeActivity;
import com.talvovik.cardholder.android.view.activity.main.MainActivity;
import com.talvovik.cardholder.android.view.adapter.AccessTransferAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAccessesFragment extends Fragment  {
    public static final String TAG = "MyAccessesFragment";

    private MainActivity activity;
    /**
     * Backing list shared with mAdapter. It is only changed in place, on the UI thread, so the
     * adapter keeps the same reference and just needs notifyDataSetChanged.
     */
    private ArrayList<PATransfer> transfers;
    private AccessTransferAdapter mAdapter;
    private ActivityResultLauncher<Intent> scanBarcodeResultLauncher;
    /**
     * Ticket currently being redeemed. The scan result callback reads it, so it must be set before
     * the scanner launches.
     */
    private PATransfer mRedeemTransfer;

    /**
     * The system rebuilds the fragment through this constructor. Nearly every method below
     * dereferences activity, so onCreateView takes it from the host.
     */
    public MyAccessesFragment(){}

    /**
     * onCreateView replaces this value with the host activity, so this constructor and the empty
     * one end up in the same state.
     */
    public MyAccessesFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A scan may answer a fragment the system rebuilt while the scanner was open.
        if (savedInstanceState != null)
            mRedeemTransfer = (PATransfer) savedInstanceState.getSerializable("redeem_transfer");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value may still be null if no redemption was started. The matching read in onCreate
        // casts it back to PATransfer.
        outState.putSerializable("redeem_transfer", mRedeemTransfer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_accesses, container, false);
        // Taken from the host on every view creation, so the field is valid even after the system
        // used the no-argument constructor.
        activity = (MainActivity) requireActivity();
        // initVariable registers the scanner launcher. The fragment API allows this only before
        // the fragment reaches STARTED, and onCreateView runs before that. The list and adapter
        // are also rebuilt here for each new view.
        initVariable();
        initUI(v);
        // The observer is bound to the view lifecycle, so it is removed when the view is
        // destroyed. Only the "download_access" command triggers a reload; other commands are just
        // logged.
        ServiceWorker.commands.observe(getViewLifecycleOwner(), command -> {
            Log.e(TAG, "ServiceWorker Received: " + command);
            if (command.equals("download_access")) {
                loadData();
            }
        });
        return v;
    }

    private void initVariable() {
        transfers = new ArrayList<>();
        mAdapter = new AccessTransferAdapter(activity, this, transfers);

        // Resets the retry counter that scanQRAgain reads to choose between a retry dialog and a
        // plain alert.
        CachedData.setInt("dchip_scan_cnt", 0);

        // Only a RESULT_OK result that carries data is handled. A cancelled scan does nothing and
        // leaves mRedeemTransfer as it was.
        scanBarcodeResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            String data = intent.getStringExtra("code");
                            QRCode qrCode = QRUtil.parseQRCode(data, false);
                            String errorMessage = null;
                            // The checks run in this order. A code of type "Access" is rejected as
                            // the wrong type. A code without a fastPassCode is invalid. Any other
                            // non-valid status is reported with its own status value. Each error
                            // message embeds the numeric status.
                            if (StringHelper.getNotNullString(qrCode.type).equals("Access")) {
                                qrCode.status = QRCode.STATUS_INVALID_TYPE;
                                errorMessage = String.format(getString(R.string.error_invalid_qr), String.valueOf(qrCode.status));
                            } else if (qrCode.fastPassCode == null) {
                                qrCode.status = QRCode.STATUS_INVALID;
                                errorMessage = String.format(getString(R.string.error_invalid_qr), String.valueOf(qrCode.status));
                            } else if (qrCode.status != QRCode.STATUS_VALID) {
                                errorMessage = String.format(getString(R.string.error_invalid_qr), String.valueOf(qrCode.status));
                            }

                            // The scanned code must allow the ticket's access color
                            if (qrCode.fastPassCode != null) {
                                Set<Integer> colorList = new HashSet<>();
                                for (int color : qrCode.fastPassCode.access_colors) {
                                    colorList.add(color);
                                }

                                // mRedeemTransfer is set in redeemAccess before the scanner is
                                // launched; the result callback has no other way to know which
                                // ticket is being redeemed (a rebuilt screen gets it back from its
                                // saved state). A colour mismatch overwrites any
                                // earlier error with status 1. For example, access_colors {2, 5}
                                // with ticket_color 5 passes, and ticket_color 3 fails.
                                if (!colorList.contains(mRedeemTransfer.ticket_color)) {
                                    qrCode.status = QRCode.STATUS_INVALID;
                                    errorMessage = String.format(getString(R.string.error_invalid_qr), String.valueOf(qrCode.status));
                                }
                            }

                            // Any error from the checks above stops the redemption and goes to the
                            // retry path. Redemption happens only when every check passed.
                            if (errorMessage != null) {
                                scanQRAgain(errorMessage);
                                return;
                            }
                            // A successful scan clears the retry counter before the ticket is
                            // redeemed.
                            CachedData.setInt("dchip_scan_cnt", 0);
                            redeemPATransfer(mRedeemTransfer, qrCode.fastPassCode);
                        }
                    }
                });
    }

    private void initUI(View view) {
        ListView lstAccess = view.findViewById(R.id.lst_access);
        // Rows whose status is "USED" ignore taps. Writing "USED".equals(...) keeps a null status
        // from throwing. Any other row asks for confirmation and then calls redeemAccess.
        lstAccess.setOnItemClickListener((adapterView, view1, i, l) -> {
            PATransfer transfer = mAdapter.getItem(i);
            if ("USED".equals(transfer.status))
                return;
            DialogUtil.ConfirmDialog(activity, getString(R.string.msg_use_access), o -> redeemAccess(transfer), false);
        });
        lstAccess.setAdapter(mAdapter);
    }

    private void redeemAccess(PATransfer transfer) {
        CachedData.setInt("dchip_scan_cnt", 0);

        // Must be set before launch, because the result callback has no other link to the tapped
        // ticket.
        mRedeemTransfer = transfer;
        Intent intent = new Intent(activity, ScanBarcodeActivity.class);
        intent.putExtra("message", getString(R.string.msg_scan_qr_redeem_access));
        scanBarcodeResultLauncher.launch(intent);
    }

    /**
     * The check-in is stored first, so its uid can be written onto the transfer. Both records
     * share one timestamp, confirmTime. The transfer is saved locally with is_synced false, and
     * then SYNC_TRANSACTIONS is started to push it. Finally, the redeemed ticket's QR screen
     * opens.
     */
    private void redeemPATransfer(PATransfer transfer, FastPassCode passCode) {
        String confirmTime = TimeHelper.getCurrentISO8601Time();
        CheckIn checkIn = new CheckIn("CHECK IN", DeviceUtil.getEventDChipId(), transfer.ticket_color, passCode.dev_mac, confirmTime);
        // Add checkin
        DBManager.getInstance().addCheckIn(checkIn);

        // Redeem Access
        transfer.dev_mac = passCode.dev_mac;
        transfer.dev_name = passCode.operator_name;
        transfer.status = "USED";
        transfer.confirm_time = confirmTime;
        transfer.check_in_uid = checkIn.uid;
        transfer.is_synced = false;
        DBManager.getInstance().updatePATransfer(transfer);

        // Run Sync
        App.startService("SYNC_TRANSACTIONS");

        // Show QR Code
        ArrayList<String> transferUids = new ArrayList<>();
        transferUids.add(transfer.uid);
        showTicketQRCodes(transferUids);
    }

    /**
     * Takes a list of uids, although redeemPATransfer passes exactly one.
     */
    private void showTicketQRCodes(ArrayList<String> transferUids) {
        Intent intent = new Intent(activity, RedeemAccessActivity.class);
        intent.putExtra("transferUids", transferUids);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLoginStatus();
    }

    /**
     * In incognito mode the user is only prompted to log in and no data is loaded. Because this
     * runs on every resume, the list also refreshes when the user returns from
     * RedeemAccessActivity.
     */
    private void checkLoginStatus() {
        if (CachedData.isIncognitoMode()) {
            DialogUtil.ConfirmDialog(activity, getString(R.string.msg_login_required), o -> activity.gotoLogin(), false);
        }
        else {
            // Ticket Transfers
            loadData();
        }
    }

    /**
     * The database read and the sort run on a background thread into a separate temp list, which
     * getPATransfers fills. The shared list is swapped only on the UI thread, so the adapter never
     * sees a list that is half-filled.
     */
    public void loadData() {
        new Thread(() -> {
            List<PATransfer> temp = new ArrayList<>();
            DBManager.getInstance().getPATransfers(temp);
            SortList.sortTicketTransfer(temp);
            activity.runOnUiThread(() -> {
                transfers.clear();
                transfers.addAll(temp);
                mAdapter.notifyDataSetChanged();
            });
        }).start();
    }

    /**
     * The QR content comes from QRUtil.getAccessQRCode for this transfer. The dialog's callback
     * does nothing.
     */
    public void showTicketRedeemQRCode(PATransfer transfer) {
        String code = QRUtil.getAccessQRCode(transfer);
        DialogUtil.QRCodeDialog(activity, code, o -> { });
    }

    /**
     * Flow: confirm, then inputTransferEmail, then sendTransferTicketEmail.
     */
    public void transferTicket(PATransfer transfer) {
        DialogUtil.ConfirmDialog(activity, getString(R.string.msg_confirm_transfer_ticket),
                new NotifyConfirm() {
                    @Override
                    public void onConfirm(Object value) {
                        inputTransferEmail(transfer);
                    }
                }, false);
    }

    /**
     * Flow: confirm, then transferTicketToAnother.
     */
    public void uploadTicket(PATransfer transfer) {
        DialogUtil.ConfirmDialog(activity, getString(R.string.msg_upload_ticket),
                new NotifyConfirm() {
                    @Override
                    public void onConfirm(Object value) {
                        transferTicketToAnother(transfer);
                    }
                }, false);
    }

    /**
     * The dialog cannot be cancelled, so only the Confirm and Cancel buttons close it. An invalid
     * email shows a toast and clears the field, and the dialog stays open.
     */
    private void inputTransferEmail(PATransfer transfer) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dlg_input_email_cancel, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme))
                .setView(dialogView)
                .setCancelable(false)
                .create();
        // The dialog window is made transparent so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText edtEmail = dialogView.findViewById(R.id.edt_email);
        edtEmail.setSelectAllOnFocus(true);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = edtEmail.getText().toString();
                if (!StringHelper.isValidEmail(email)) {
                    Toast.makeText(activity, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    edtEmail.setText("");
                }
                else {
                    // The keyboard is closed before the dialog is dismissed and the request is
                    // sent.
                    DeviceUtil.closeKeyboard(activity, edtEmail);
                    dialog.dismiss();
                    sendTransferTicketEmail(transfer, email);
                }
            }
        });
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceUtil.closeKeyboard(activity, edtEmail);
                dialog.dismiss();
            }
        });
        dialog.show();
        // Called after show() so the field is attached when the keyboard is requested for it.
        DeviceUtil.showKeyboard(activity, edtEmail);
    }

    /**
     * The progress dialog is hidden in both callbacks. The body holds the cached
     * "current_event_uid" (empty if unset), the transfer uid and the friend's email.
     */
    private void sendTransferTicketEmail(PATransfer transfer, String email) {
        activity.showProgressDialog(true);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("event_uid", CachedData.getString("current_event_uid", ""));
            jsonBody.put("transfer_uid", transfer.uid);
            jsonBody.put("friend_email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(jsonBody.toString(), ApiClient.MEDIA_TYPE);

        Call<String> apiCall = ApiClient.getService().sendTransferTicketEmail(body);
        apiCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    String result = response.body();
                    // Only the exact body "Success" removes the ticket. Any other successful body
                    // just hides the progress dialog and leaves the list as it was.
                    if (result.equals("Success")) {
                        // The ticket is deleted from the database and removed from the in-memory
                        // list, so it disappears without a reload.
                        DBManager.getInstance().deleteTransfer(transfer);

                        transfers.remove(transfer);
                        mAdapter.notifyDataSetChanged();
                        DialogUtil.AlertDialog(activity, activity.getString(R.string.transfer_ticket_in_progress), new NotifyConfirm() {
                            @Override
                            public void onConfirm(Object value) {
                            }
                        });
                    }
                }
                else {
                    // The server's error text is used when an error body exists; otherwise a
                    // generic message is shown.
                    String errorMessage = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        errorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {
                activity.showProgressDialog(false);
                e.printStackTrace();
                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request pattern as sendTransferTicketEmail, without the email field. Here any non-null
     * response body counts as success.
     */
    private void transferTicketToAnother(PATransfer transfer) {
        activity.showProgressDialog(true);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("event_uid", CachedData.getString("current_event_uid", ""));
            jsonBody.put("transfer_uid", transfer.uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(jsonBody.toString(), ApiClient.MEDIA_TYPE);

        Call<TransferTicketResponse> apiCall = ApiClient.getService().transferTicketToAnotherDevice(body);
        apiCall.enqueue(new Callback<TransferTicketResponse>() {
            @Override
            public void onResponse(Call<TransferTicketResponse> call, Response<TransferTicketResponse> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    TransferTicketResponse data = response.body();
                    if (data != null) {
                        DBManager.getInstance().deleteTransfer(transfer);

                        transfers.remove(transfer);
                        mAdapter.notifyDataSetChanged();
                        DialogUtil.AlertDialog(activity, activity.getString(R.string.ticket_uploaded), new NotifyConfirm() {
                            @Override
                            public void onConfirm(Object value) {
                            }
                        });
                    }
                }
                else {
                    String errorMessage = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        errorMessage = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<TransferTicketResponse> call, Throwable e) {
                activity.showProgressDialog(false);
                e.printStackTrace();
                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The ticket's details field is JSON, parsed by Gson into AccessType. The views are looked up
     * through the dialog after setContentView has attached the layout. The sheet cannot be
     * cancelled, so only Close dismisses it.
     */
    public void showTicketInfo(PATransfer transfer) {
        View contentView = getLayoutInflater().inflate(R.layout.layout_access_detail, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);

        TextView txtTicketName = dialog.findViewById(R.id.txt_ticket_name);
        TextView txtDate = dialog.findViewById(R.id.txt_date);
        TextView txtLocation = dialog.findViewById(R.id.txt_location);
        TextView txtDescription = dialog.findViewById(R.id.txt_description);
        Button btnClose = contentView.findViewById(R.id.btn_close);

        Gson gson = new Gson();
        AccessType accessType = gson.fromJson(transfer.details, new TypeToken<AccessType>(){}.getType());

        txtTicketName.setText(StringHelper.getNullableString(accessType.name));

        txtDate.setText(TimeHelper.getEMMMddTimeFromString(accessType.ticket_date));
        // An empty ticket location falls back to the cached "event_place" value.
        txtLocation.setText(StringHelper.isEmpty(accessType.location) ? CachedData.getString("event_place", "") : accessType.location);
        // The Spanish description is used when the device language is "es". The text is rendered
        // as HTML.
        txtDescription.setText(Html.fromHtml(StringHelper.getNotNullString(DeviceUtil.getLanguage().equals("es") ? accessType.description_es : accessType.description)));
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * A counter of 1 or more shows the error as a plain alert. A counter of 0 shows the retry
     * dialog, which is given the counter. For example, the first failure after redeemAccess reset
     * the counter finds 0 and offers a retry.
     */
    private void scanQRAgain(String msg) {
        int scanCnt = CachedData.getInt("dchip_scan_cnt", 0);
        if (scanCnt >= 1) {
            // Show dialog with error message
            DialogUtil.AlertDialog(activity, msg);
        }
        else {
            DialogUtil.ScanQRAgainDialog(activity, scanCnt, new NotifyConfirm() {
                @Override
                public void onConfirm(Object value) {
                    // Relaunches the same scanner without touching mRedeemTransfer, so the retry
                    // redeems the same ticket.
                    Intent intent = new Intent(activity, ScanBarcodeActivity.class);
                    intent.putExtra("message", getString(R.string.msg_scan_qr_redeem_access));
                    scanBarcodeResultLauncher.launch(intent);
                }
            });
        }
    }
}
