/*
 * Runs as a WorkManager worker that performs one sync job, chosen by the "trigger_type" input
 * string. The two transaction triggers upload unsynced local transactions, chip info, used tickets
 * and check-ins, in that order. "SYNC_TRANSFERS" downloads preload transfers and then access
 * transfers, and "SYNC_EVENT" refreshes event info and the latest version. The download jobs and
 * the event refresh report to observers through the static commands LiveData with
 * "download_preload", "download_access" or "download_event". Local rows live in DBManager and
 * flags in CachedData, and every network call goes through ApiClient synchronously on the worker
 * thread.
 */
package com.talvovik.cardholder.android.controller.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.AccessResponse;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.CheckIn;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class ServiceWorker extends Worker {
    public static final String TAG = "ServiceWorker";
    /**
     * Each flag makes its job return early on this instance while it is set; the job sets it
     * before working and clears it at the end.
     */
    private boolean isSyncingReload = false;
    private boolean isSyncingAccess = false;
    private boolean isSyncingTransaction = false;
    private boolean isSyncingTransfers = false;
    private boolean isSyncingCheckIns = false;

    public ServiceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String triggerType = getInputData().getString("trigger_type");

        // With no trigger, nothing runs; any unrecognised trigger string also matches no case
        // below.
        if (triggerType == null) {
            return Result.success();
        }

        Log.e(TAG, triggerType);
        switch (triggerType) {
            case "SYNC_TRANSACTIONS":
            case "SYNC_TRANSACTIONS_AGAIN":
                // Sync transactions, chip info, transfers and check-ins
                ScheduleAPICall();
                break;
            case "SYNC_TRANSFERS":
                SyncReloadTransfer();
                SyncAccessTransfer();
                break;
            case "SYNC_EVENT":
                GetEventDetail();
                break;
        }

        // Success is returned whatever happened, since failures are only logged, so WorkManager
        // does not retry this work.
        return Result.success();
    }

    /**
     * Carries "download_preload", "download_access" or "download_event"; it is separate from the
     * messaging service's commands.
     */
    public static final MutableLiveData<String> commands = new MutableLiveData<>();

    private void sendTransferMessage(String message) {
        Log.e(TAG, "Message - " + message);
        // setValue needs the main thread and doWork runs on a background thread, hence the post.
        new Handler(Looper.getMainLooper()).post(() -> {
            commands.setValue(message);
        });
    }

    private void GetEventDetail() {
        boolean isEventChanged = false;
        // Either call returns whether the event changed, and only a change notifies observers.
        if (CachedData.getBoolean("user_logged_in", false)) {
            isEventChanged = ApiClient.getEventConnection();
        } else {
            isEventChanged = ApiClient.getEventInfo();
        }

        // The version check runs whether or not the event changed.
        ApiClient.getLatestVersion();
        if (isEventChanged) {
            sendTransferMessage("download_event");
        }
    }

    private void SyncReloadTransfer() {
        if (isSyncingReload)
            return;
        // Observers are told even when nothing is synced, so the sync spinner closes.
        if (CachedData.isIncognitoMode() || !CachedData.getBoolean("event_reload_allowed", false)) {
            sendTransferMessage("download_preload");
            return;
        }
        isSyncingReload = true;
        List reloads = new ArrayList<>();
        // The list is filled by the call; only a non-empty result is passed on to be applied.
        ApiClient.getPreloadTransfers(reloads);
        Log.e(TAG, "Download Preload");
        if (!reloads.isEmpty()) {
            ApiClient.useReloadTransfers(reloads);
        }

        // The one-second pause comes before the flag is cleared and observers are told; an
        // interruption is only printed, and the method carries on.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isSyncingReload = false;
        Log.e(TAG, "Sync Download Preload Finished!!! " + reloads.size());
        sendTransferMessage("download_preload");
    }

    private void SyncAccessTransfer() {
        if (isSyncingAccess)
            return;
        if (CachedData.isIncognitoMode() || !CachedData.getBoolean("event_access_allowed", false)) {
            sendTransferMessage("download_access");
            return;
        }
        isSyncingAccess = true;
        List<AccessResponse> response = new ArrayList<>();
        // The list is filled with the server's ticket transfers; when it is empty, processing
        // moves straight to the refresh phase below.
        ApiClient.getAllValidTicketTransfers(response);
        Log.e(TAG, "Download Access");
        if (!response.isEmpty()) {
            List<PATransfer> localTransfers = new ArrayList<>();
            DBManager.getInstance().getPATransfers(localTransfers);
            // Local transfers are indexed by uid so each server record finds its local copy in one
            // lookup; a duplicate uid keeps the last row read.
            Map<String, PATransfer> map = new HashMap<>();
            for (PATransfer transfer : localTransfers) {
                map.put(transfer.uid, transfer);
            }

            List<PATransfer> transfers = new ArrayList<>();
            for (AccessResponse access : response) {
                if (access.details == null || access.transfer == null)
                    continue;
                // For example, a server "USED" whose local copy is still "DEPOSIT" flips the local
                // row to "USED"; with no such local copy, the record falls through and is skipped
                // by the ACTIVE check.
                if (access.transfer.status.equals("USED")) {
                    PATransfer used = map.get(access.transfer.uid);
                    if (used != null && used.status.equals("DEPOSIT")) {
                        used.status = "USED";
                        DBManager.getInstance().updatePATransfer(used);
                        Log.e(TAG, "PATransfer (uid: " + used.uid + ") was marked as used.");
                        continue;
                    }
                }
                // A server "CANCELED" deletes a local copy still in "DEPOSIT"; any other
                // non-ACTIVE status is dropped below.
                if (access.transfer.status.equals("CANCELED")) {
                    PATransfer canceled = map.get(access.transfer.uid);
                    if (canceled != null && canceled.status.equals("DEPOSIT")) {
                        DBManager.getInstance().deleteTransfer(canceled);
                        Log.e(TAG, "PATransfer (uid: " + canceled.uid + " was deleted.");
                        continue;
                    }
                }
                if (!access.transfer.status.equals("ACTIVE"))
                    continue;
                // The server's own transfer object is filled with the ticket's name, color and
                // details as JSON and then batched for deposit; the batch may be empty if every
                // record was filtered out.
                PATransfer transfer = access.transfer;
                transfer.ticket_name = access.details.name;
                transfer.ticket_color = access.details.color;
                transfer.details = new Gson().toJson(access.details);
                transfers.add(transfer);
            }

            boolean success = ApiClient.depositAccess(transfers);
            if (!success)
                Log.e(TAG, "Something went wrong to deposit access");
        }

        // This refresh phase runs even when nothing was downloaded, as long as active access
        // transfers exist locally.
        int count = DBManager.getInstance().getActiveAccessTransferCount();
        if (count > 0) {
            List<AccessType> accessTypes = new ArrayList<>();
            ApiClient.getAllAccessType(accessTypes);
            Map<String, List<PATransfer>> activeTransfers = new HashMap<>();
            DBManager.getInstance().getPATransferMap(activeTransfers);

            for (AccessType accessType : accessTypes) {
                // Active local transfers are grouped under the access type uid they belong to.
                List<PATransfer> transfers = activeTransfers.get(accessType.uid);
                if (transfers != null) {
                    for (PATransfer transfer : transfers) {
                        // Only an unset color of 0 is filled in, and only from a non-zero type
                        // color: 0 with type 0xFF0000 becomes 0xFF0000, while a transfer that
                        // already has a color is left alone.
                        if (transfer.ticket_color == 0 && transfer.ticket_color != accessType.color) {
                            transfer.ticket_color = accessType.color;
                            DBManager.getInstance().updatePATransfer(transfer);
                        }
                        // Details are compared as serialised JSON, so a transfer whose color and
                        // details both change is saved twice.
                        String details = new Gson().toJson(accessType);
                        if (!details.equals(transfer.details)) {
                            transfer.details = details;
                            DBManager.getInstance().updatePATransfer(transfer);
                        }
                    }
                }
            }
        }

        isSyncingAccess = false;
        Log.e(TAG, "Sync Download Access Finished!!!");
        sendTransferMessage("download_access");
    }

    private void ScheduleAPICall() {
        // These run in this fixed order, each starting after the previous one returns.
        SyncTransactions();
        UploadDChipInfo();
        SyncTransfers();
        SyncCheckIns();
    }

    private void SyncTransactions() {
        if (isSyncingTransaction)
            return;
        ArrayList<Transaction> transactions = new ArrayList<>();
        DBManager.getInstance().getTransactionsToSync(transactions);
        // An empty queue returns without ever setting the flag.
        if (transactions.isEmpty()) {
            isSyncingTransaction = false;
            return;
        }
        isSyncingTransaction = true;
        // A user_id of 0 means none is stored, and the "user_id" key is then left out.
        int user_id = CachedData.getInt("user_id", 0);
        JSONArray jsonArray = new JSONArray();
        // If a put throws, that transaction's object is missing from the array, although the list
        // passed alongside still holds it.
        for (Transaction transaction : transactions) {
            JSONObject json = new JSONObject();
            try {
                json.put("uid", transaction.uid);
                json.put("event_id", transaction.event_id);
                json.put("dchip_id", transaction.nfc_id);
                json.put("transaction_number", transaction.trans_number);
                json.put("type", transaction.type);
                json.put("balance", transaction.balance);
                json.put("promo", transaction.promo);
                json.put("token_detail", transaction.token_detail);
                if (user_id > 0)
                    json.put("user_id", user_id);
                json.put("operator_name", transaction.operator_name);
                json.put("operator_dev_mac", transaction.dev_mac);
                json.put("status", transaction.status);
                // Coordinates are sent only when both are non-zero; lat 0 with lng 10 sends
                // neither.
                if (transaction.lat != 0 && transaction.lng != 0) {
                    json.put("lat", transaction.lat);
                    json.put("lng", transaction.lng);
                }
                json.put("created_time", transaction.created_time);
                jsonArray.put(json);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        Log.e(TAG, "Upload Transactions: " + transactions.size());
        ApiClient.syncBulkTransactions(transactions, jsonArray);
        isSyncingTransaction = false;
    }

    private void UploadDChipInfo() {
        ApiClient.uploadDChipInfo();
    }

    private void SyncTransfers() {
        if (isSyncingTransfers)
            return;
        List<PATransfer> transfers = new ArrayList<>();
        DBManager.getInstance().getTransfersToSync(transfers);
        if (transfers.isEmpty()) {
            isSyncingTransfers = false;
            return;
        }
        isSyncingTransfers = true;
        for (PATransfer transfer : transfers) {
            // A transfer lacking a device MAC or confirm time is marked synced locally without any
            // request being made.
            if (StringHelper.isEmpty(transfer.dev_mac) || StringHelper.isEmpty(transfer.confirm_time)) {
                transfer.is_synced = true;
                DBManager.getInstance().updatePATransfer(transfer);
                continue;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("transfer_uid", transfer.uid);
                json.put("used_time", transfer.confirm_time);
                json.put("dev_mac", transfer.dev_mac);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            RequestBody body = RequestBody.create(json.toString(), ApiClient.MEDIA_TYPE);
            // Each transfer gets its own blocking request, run synchronously with execute on the
            // worker thread.
            Call<Void> call = ApiClient.getService().markTicketAsUsed(transfer.event_id, body);
            try {
                // Only a use the server took is marked synced; any other stays to be sent again.
                if (call.execute().isSuccessful()) {
                    transfer.is_synced = true;
                    DBManager.getInstance().updatePATransfer(transfer);
                }
            } catch (Exception e) {
                // On a network error the call is cancelled, the transfer stays unsynced, and the
                // loop moves on to the next one.
                call.cancel();
            }
        }
        isSyncingTransfers = false;
    }

    private void SyncCheckIns() {
        if (isSyncingCheckIns)
            return;
        List<CheckIn> checkIns = new ArrayList<>();
        DBManager.getInstance().getCheckInsToSync(checkIns);
        if (checkIns.isEmpty()) {
            isSyncingCheckIns = false;
            return;
        }
        isSyncingCheckIns = true;
        // Check-ins are sent one request each, in the same way as the used tickets above.
        for (CheckIn checkIn : checkIns) {
            JSONObject json = new JSONObject();
            try {
                json.put("check_in_uid", checkIn.uid);
                json.put("dev_mac", checkIn.dev_mac);
                json.put("type", checkIn.type);
                json.put("color", checkIn.color);
                json.put("nfc_id", checkIn.dchip_id);
                json.put("created_time", checkIn.create_time);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            RequestBody body = RequestBody.create(json.toString(), ApiClient.MEDIA_TYPE);
            Call<Void> call = ApiClient.getService().uploadCheckIn(checkIn.event_id, body);
            try {
                // Only a check-in the server took is marked synced.
                if (call.execute().isSuccessful()) {
                    checkIn.is_synced = true;
                    DBManager.getInstance().updateCheckIn(checkIn);
                }
            } catch (Exception e) {
                // A failed upload leaves that check-in unsynced, and the loop continues.
                call.cancel();
            }
        }
        isSyncingCheckIns = false;
    }
}
