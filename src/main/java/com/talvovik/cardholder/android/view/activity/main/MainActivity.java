/*
 * Hosts the signed-in cardholder's main screen: a navigation drawer whose header shows the user
 * and event, and one fragment container that shows the view picked from the drawer. On create it
 * restores chip data, starts the background schedule and the event and transfer sync services, and
 * listens for commands from the sync worker and the messaging service. On every resume it works
 * through pending invitation codes kept in CachedData (an invited user code, a ticket transfer and
 * a balance transfer). Each code follows the same chain: read from cache, validate with the
 * server, confirm in a dialog, send the accept request, then clear the code and sync again.
 * CachedData is the shared state across these methods, with keys such as user_logged_in,
 * current_event_uid and receipt_email.
 */
package com.talvovik.cardholder.android.view.activity.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talvovik.cardholder.android.App;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.controller.service.FBMessagingService;
import com.talvovik.cardholder.android.controller.service.ServiceWorker;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.ShareAcceptObject;
import com.talvovik.cardholder.android.model.ShareAcceptResponse;
import com.talvovik.cardholder.android.model.ShareResponse;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.model.TransferTicketResponse;
import com.talvovik.cardholder.android.model.User;
import com.talvovik.cardholder.android.view.activity.SettingsActivity;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.activity.event.ConnectEventActivity;
import com.talvovik.cardholder.android.view.activity.notification.NotificationsActivity;
import com.talvovik.cardholder.android.view.activity.splash.GuidelineActivity;
import com.talvovik.cardholder.android.view.fragment.AccessesFragment;
import com.talvovik.cardholder.android.view.fragment.AccountFragment;
import com.talvovik.cardholder.android.view.fragment.PaymentMethodsFragment;
import com.talvovik.cardholder.android.view.fragment.ProfileFragment;
import com.talvovik.cardholder.android.view.fragment.RefundFragment;
import com.talvovik.cardholder.android.view.fragment.ReloadBalanceFragment;
import com.talvovik.cardholder.android.view.fragment.ShareOperationQRFragment;
import com.talvovik.cardholder.android.view.fragment.TokenFragment;
import com.talvovik.cardholder.android.view.fragment.TransactionsFragment;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every drawer row, the avatar and the name register this activity as their click listener, so all
 * taps arrive in onClick.
 */
public class MainActivity extends BaseActivity {
    private TextView txtName, txtProfile, txtEventName;
    /**
     * Kept as a field because updateView shows or hides the token row on each refresh, depending
     * on the cached is_pa_token flag.
     */
    private LinearLayout layoutToken;
    private ImageView imgAvatar;
    /**
     * Stays null until onCreateOptionsMenu inflates the notification action view, so anything that
     * touches it must check for null first.
     */
    private View vwBadge;
    /**
     * Fragment shown in the container, assigned only inside the runnable that replaceFragment
     * posts. Until that runnable runs, it still holds the previous fragment, or null before the
     * first one.
     */
    private Fragment activeFragment;
    private DrawerLayout drawer;

    public boolean isMyAccess;

    /**
     * One value per fragment that replaceFragment can build; getActiveFragment maps the current
     * fragment's class back to one of these values.
     */
    public enum ACTIVE_VIEW {
        ACCOUNT, PAYMENT_METHODS, ACCESS, TOKEN, RELOAD_BALANCE, TRANSACTIONS, REFUND, PROFILE, SHARE_OPERATION_QR
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initUI, because every findViewById there reads from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Restores ChipData from the database before any fragment is created, so the first
        // AccountFragment reads restored data.
        initVariable();
        initUI();

        // replaceFragment posts the swap, so AccountFragment is attached after onCreate returns,
        // not during this call.
        replaceFragment(ACTIVE_VIEW.ACCOUNT);

        App.startSchedule();

        App.startService("SYNC_EVENT");
        App.startService("SYNC_TRANSFERS");

        // The observer is bound to this activity's lifecycle, so commands stop arriving once it is
        // destroyed. Every command first hides the progress dialog that checkSyncAgain shows while
        // a transfer sync runs.
        ServiceWorker.commands.observe(this, command -> {
            Log.e("BaseActivity", "ServiceWorker Received: " + command);
            showProgressDialog(false);

            switch (command) {
                case "download_event":
                case "download_access":
                case "download_preload":
                    // Only the three download commands refresh the view, and only when the account
                    // view is on screen. The cast holds because getActiveFragment returned ACCOUNT
                    // only after an instanceof check on AccountFragment.
                    if(getActiveFragment() == ACTIVE_VIEW.ACCOUNT) {
                        ((AccountFragment) activeFragment).updateView();
                    }
                    break;
            }
        });

        // The command value is ignored; any message simply makes the badge re-read the cached
        // unread flag.
        FBMessagingService.commands.observe(this, command -> {
            Log.e("BaseActivity", "Unread Notification Received: ");
            showNotificationBadge();
        });

        updateView();

        doMiscTask();
    }

    private void initVariable() {
        // Runs before initUI and the first fragment, so views built afterwards see the restored
        // chip state.
        ChipData.getInstance().RestoreDB();
        // Reset on each create; nothing in this class sets it to true.
        isMyAccess = false;
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar keeps this icon because the toggle's own drawer indicator is turned off just
        // below.
        toolbar.setNavigationIcon(R.drawable.ic_hamburger);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // With the indicator off, the toggle only tracks drawer state. The drawer is opened by the
        // callback given to setActionBar.
        toggle.setDrawerIndicatorEnabled(false);
        drawer.addDrawerListener(toggle);
        // Refreshes the header every time the drawer opens, so the name, avatar, event and token
        // row match the current cache even if it changed while the drawer was closed.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {
                updateView();
            }

            @Override
            public void onDrawerClosed(View drawerView) {}

            @Override
            public void onDrawerStateChanged(int newState) {}
        });
        toggle.syncState();

        setActionBar(toolbar, true, true, new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {
                // Opens the navigation drawer from the left edge when the base class fires this
                // callback.
                drawer.openDrawer(GravityCompat.START);
            }
        });

        ImageView imgBack = findViewById(R.id.img_back);
        // onClick has no branch for img_back, so a tap on it only closes the drawer.
        imgBack.setOnClickListener(this);

        imgAvatar = findViewById(R.id.img_avatar);
        imgAvatar.setOnClickListener(this);

        txtName = findViewById(R.id.txt_name);
        txtName.setOnClickListener(this);

        txtEventName = findViewById(R.id.txt_event_name);

        LinearLayout layoutPersonalId = findViewById(R.id.ll_personal_id);
        LinearLayout layoutPaymentMethods = findViewById(R.id.ll_payment_methods);
        LinearLayout layoutAccess = findViewById(R.id.ll_access);
        LinearLayout layoutReloadBalance = findViewById(R.id.ll_reload_balance);
        layoutToken = findViewById(R.id.ll_token);
        LinearLayout layoutTransactions = findViewById(R.id.ll_transactions);
        LinearLayout layoutRefund = findViewById(R.id.ll_refund);
        LinearLayout layoutProfile = findViewById(R.id.ll_profile);
        LinearLayout layoutGuide = findViewById(R.id.ll_guide);
        LinearLayout layoutShareOperationQr = findViewById(R.id.ll_share_operation_qr);
        LinearLayout layoutLeave = findViewById(R.id.ll_leave);
        LinearLayout layoutDchips = findViewById(R.id.ll_dchips);
        LinearLayout layoutLegal = findViewById(R.id.ll_legal);

        layoutPersonalId.setOnClickListener(this);
        layoutPaymentMethods.setOnClickListener(this);
        layoutAccess.setOnClickListener(this);
        layoutToken.setOnClickListener(this);
        layoutReloadBalance.setOnClickListener(this);
        layoutTransactions.setOnClickListener(this);
        layoutRefund.setOnClickListener(this);
        layoutProfile.setOnClickListener(this);
        layoutGuide.setOnClickListener(this);
        layoutShareOperationQr.setOnClickListener(this);
        layoutLeave.setOnClickListener(this);
        // ll_dchips is the only row looked up here that gets no listener; it is hidden a few lines
        // below.
        layoutLegal.setOnClickListener(this);

        txtProfile = findViewById(R.id.txt_profile);

        TextView txtVersion = findViewById(R.id.txt_version);
        // This version text is written separately from the one checkAppVersion compares, so both
        // literals must change together.
        txtVersion.setText("V 2.0.86");

        layoutDchips.setVisibility(View.GONE);

        // The header is filled once here, so it shows cached user data before any drawer
        // interaction.
        updateView();
    }

    /**
     * One-time stamp of the logged-in user's id onto stored transactions. The user_id_added flag
     * is set only after a stamp happens. While logged out, or while the cached id is 0, nothing is
     * written and the check runs again on the next create.
     */
    private void doMiscTask() {
        boolean userIdAdded = CachedData.getBoolean("user_id_added", false);

        if (!userIdAdded) {
            int userId = CachedData.getInt("user_id", 0);
            boolean isLoggedIn = CachedData.getBoolean("user_logged_in", false);
            if (isLoggedIn && userId > 0) {
                DBManager.getInstance().addUserIdToTransactions(userId);
                CachedData.setBoolean("user_id_added", true);
            }
        }
    }

    @Override
    protected void onResume() {
        // Order matters: the badge and pending invitation codes are handled before the header
        // refresh, and the version prompt is last. Each step reads CachedData again, so values
        // changed while paused (for example after a login) take effect here.
        super.onResume();
        showNotificationBadge();
        checkInvitedUserCode();
        checkTicketInvitedQR();
        checkTransferInvitedQR();
        updateView();
        checkAppVersion();
    }

    /**
     * Reached from the sync menu item and after a balance transfer is accepted. There are three
     * outcomes: an expired session while logged out leads to the expiry confirmation; being logged
     * out otherwise prompts for login; being logged in starts the transfer sync and shows the
     * progress dialog, which the ServiceWorker observer hides when any command arrives.
     */
    private void checkSyncAgain() {
        boolean sessionExpired = CachedData.getBoolean("check_session_expired", false);
        boolean isLoggedIn = CachedData.getBoolean("user_logged_in", false);

        if (sessionExpired && !isLoggedIn) {
            confirmSessionExpired();
        } else if (!isLoggedIn) {
            DialogUtil.AlertDialog(this, getString(R.string.msg_login_required), new NotifyConfirm() {
                @Override
                public void onConfirm(Object data) {
                    gotoLogin();
                }
            });
        } else {
            App.startService("SYNC_TRANSFERS");
            showProgressDialog(true);
        }
    }

    /**
     * Logged-in users never act on an invited user code; it is simply discarded. Otherwise the
     * code is looked up, and it stays cached until that lookup settles.
     */
    private void checkInvitedUserCode() {
        String userCode = CachedData.getString("invited_user_code", "");
        if (StringHelper.isEmpty(userCode)) {
            return;
        }

        if (CachedData.getBoolean("user_logged_in", false)) {
            CachedData.setString("invited_user_code", "");
        } else {
            getUserDetail(userCode);
        }
    }

    private void getUserDetail(String userCode) {
        // When offline, nothing is sent and the code stays cached, so the lookup is tried again on
        // the next resume.
        if (!DeviceUtil.isOnline(this)) return;

        ApiClient.getApiNoneAuthService().getUserByCode(userCode).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User user = response.body();

                // A known code leads to the login screen without clearing it; any other response
                // or a network failure clears it so it is not tried again.
                if (response.isSuccessful() && user != null) {
                    gotoLogin();
                } else {
                    Log.e("BaseActivity", "Something went wrong");
                    CachedData.setString("invited_user_code", "");
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                call.cancel();
                t.printStackTrace();
                Log.e("BaseActivity", "Something went wrong");
                CachedData.setString("invited_user_code", "");
            }
        });
    }

    /**
     * Public, so code outside this class can refresh the header after changing cached data.
     * Incognito mode replaces the avatar, name and profile label with fixed resources. Otherwise a
     * blank cached photo URL falls back to the default image, and a non-blank one is loaded with
     * Glide.
     */
    public void updateView() {

        if (CachedData.isIncognitoMode()) {
            imgAvatar.setImageResource(R.drawable.ic_incognito);
            txtName.setText(R.string.incognito_mode);
            txtProfile.setText(R.string.login);
        } else {
            String photo = CachedData.getString("photo", "");
            if (StringHelper.isEmpty(photo)) {
                imgAvatar.setImageResource(R.drawable.img_user_white);
            } else {
                Glide.with(this)
                        .load(photo)
                        .centerCrop()
                        .apply(RequestOptions.circleCropTransform())
                        .into(imgAvatar);
            }

            txtName.setText(CachedData.getUsername());
            txtProfile.setText(R.string.profile);

        }

        // Shows an empty label when no event name is cached.
        txtEventName.setText(CachedData.getString("event_name", ""));

        boolean isToken = CachedData.getBoolean("is_pa_token", false);
        // GONE rather than INVISIBLE, so the drawer list closes the gap when the user has no
        // token.
        layoutToken.setVisibility(isToken ? View.VISIBLE : View.GONE);
    }

    /**
     * In incognito mode the code is kept and the login screen opens, so after login the next
     * resume validates it.
     */
    private void checkTicketInvitedQR() {
        String ticketUID = CachedData.getString("ticket_invited_qr", "");
        if (StringHelper.isEmpty(ticketUID)) {
            return;
        }

        if (CachedData.isIncognitoMode()) {
            gotoLogin();
        } else {
            validateInvitedTicket(ticketUID);
        }
    }

    /**
     * Neither failure branch here clears ticket_invited_qr; only a successful accept in
     * acceptTransferTicket clears it, so an unanswered or refused ticket is validated again on
     * each resume. A non-successful response only hides the progress dialog.
     */
    private void validateInvitedTicket(String ticketUID) {
        if (!DeviceUtil.isOnline(this)) return;

        showProgressDialog(true);

        JSONObject params = new JSONObject();
        try {
            // Uses an empty event uid when no current event is cached; the server response decides
            // what happens in that case.
            params.put("event_uid", CachedData.getString("current_event_uid", ""));
            params.put("transfer_uid", ticketUID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sent as a JSON body with the API client's shared media type, the same way as the other
        // requests in this class.
        RequestBody body = RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().validateTicketTransfer(body).enqueue(new Callback<TransferTicketResponse>() {
            @Override
            public void onResponse(Call<TransferTicketResponse> call, Response<TransferTicketResponse> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    TransferTicketResponse transfer = response.body();

                    showTransferTicketAcceptDialog(transfer);
                }
            }

            @Override
            public void onFailure(Call<TransferTicketResponse> call, Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
            }
        });
    }

    private void showTransferTicketAcceptDialog(TransferTicketResponse transferTicketResponse) {

        // Nothing is sent unless the user confirms; accepting then goes through the receipt email
        // prompt.
        DialogUtil.ConfirmTransferTicketDialog(this, transferTicketResponse, new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {
                askReceiptEmail(transferTicketResponse);
            }
        });
    }

    /**
     * Asks for the address that gets the receipt, pre-filled with the last one used. The dialog
     * cannot be cancelled, and the only listener is on the confirm button, which closes it only
     * once the address passes StringHelper.isValidEmail.
     */
    private void askReceiptEmail(TransferTicketResponse transferTicketResponse) {
        String emailToSend = CachedData.getString("receipt_email", "");

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_input_email, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                .setView(dialogView)
                .setCancelable(false)
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText edtEmail = dialogView.findViewById(R.id.edt_email);
        edtEmail.setText(emailToSend);
        // Selects the pre-filled address on focus, so typing a new one replaces it outright.
        edtEmail.setSelectAllOnFocus(true);

        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = edtEmail.getText().toString();
                if (!StringHelper.isValidEmail(email)) {
                    Toast.makeText(MainActivity.this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    // An invalid address empties the field and leaves the dialog open, so the user
                    // can try again.
                    edtEmail.setText("");
                } else {
                    // Saved before the accept call, because acceptTransferTicket reads the address
                    // back from the cache rather than taking it as a parameter.
                    CachedData.setString("receipt_email", email);

                    DeviceUtil.closeKeyboard(MainActivity.this, edtEmail);

                    dialog.dismiss();

                    acceptTransferTicket(transferTicketResponse);
                }
            }
        });

        dialog.show();

        // Called after show, so the dialog window exists when the keyboard is requested for its
        // field.
        DeviceUtil.showKeyboard(this, edtEmail);
    }


    /**
     * Only a successful response whose body is exactly "success" clears the pending ticket code
     * and shows the confirmation. A successful response with any other body hides the progress
     * dialog and does nothing else. Error responses show the server's error text when an error
     * body is present.
     */
    private void acceptTransferTicket(TransferTicketResponse transferTicketResponse) {
        showProgressDialog(true);

        JSONObject params = new JSONObject();
        try {
            params.put("event_uid", CachedData.getString("current_event_uid", ""));
            params.put("transfer_uid", transferTicketResponse.transfer.uid);
            params.put("receipt_email", CachedData.getString("receipt_email", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RequestBody body = RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().acceptTransferTicket(body).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    String result = response.body();
                    if (result.equals("success")) {
                        CachedData.setString("ticket_invited_qr", "");
                        DialogUtil.AlertDialog(MainActivity.this, getString(R.string.transfer_ticket_accepted), new NotifyConfirm() {
                            @Override
                            public void onConfirm(Object data) {
                                // The transfer sync starts only after the user dismisses the
                                // confirmation alert.
                                App.startService("SYNC_TRANSFERS");
                            }
                        });
                    }
                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();

                Toast.makeText(MainActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The transfer code is cleared when the server refuses it or the accept succeeds, so a failed
     * accept is offered again on the next resume.
     */
    private void checkTransferInvitedQR() {
        String transferUID = CachedData.getString("transfer_invited_qr", "");
        // An empty cached code means there is no pending balance transfer, so nothing is shown.
        if (StringHelper.isEmpty(transferUID)) {
            return;
        }

        if (CachedData.isIncognitoMode()) {
            gotoLogin();
        } else {
            validateInvitedTransfer(transferUID);
        }
    }

    /**
     * Validates a balance transfer code before anything is accepted. When offline, nothing is sent
     * and the code stays cached for the next resume. A refusal or a network failure clears the
     * code, so it is not offered again.
     */
    private void validateInvitedTransfer(String transferInvitedQR) {
        if (!DeviceUtil.isOnline(this)) return;

        showProgressDialog(true);

        JSONObject params = new JSONObject();
        try {
            params.put("event_uid", CachedData.getString("current_event_uid", ""));
            params.put("transfer_uid", transferInvitedQR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RequestBody body = RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().validateInvitedTransfer(body).enqueue(new Callback<ShareAcceptResponse>() {
            @Override
            public void onResponse(Call<ShareAcceptResponse> call, Response<ShareAcceptResponse> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    ShareAcceptResponse transfer = response.body();

                    // The code is passed on separately, because the accept request needs the uid
                    // from the QR code, not anything from the validation body.
                    askSharedTransfer(transfer, transferInvitedQR);
                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();

                    CachedData.setString("transfer_invited_qr", "");
                }
            }

            @Override
            public void onFailure(Call<ShareAcceptResponse> call, Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();
                CachedData.setString("transfer_invited_qr", "");
            }
        });
    }

    /**
     * Builds a summary of what the transfer holds. Each of the four sections is hidden when its
     * amount is zero or its list is empty. The dialog cannot be cancelled, and only the confirm
     * button gets a listener here.
     */
    private void askSharedTransfer(ShareAcceptResponse transfer, String transferUID) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_confirm_share, null);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                .setView(dialogView)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout layoutBalance = dialogView.findViewById(R.id.layout_balance);
        LinearLayout layoutPromo = dialogView.findViewById(R.id.layout_promo);
        LinearLayout layoutTokens = dialogView.findViewById(R.id.layout_tokens);
        LinearLayout layoutTickets = dialogView.findViewById(R.id.layout_tickets);

        TextView txtBalance = dialogView.findViewById(R.id.txt_balance);
        TextView txtPromo = dialogView.findViewById(R.id.txt_promo);

        LinearLayout layoutTokensDetail = dialogView.findViewById(R.id.layout_tokens_detail);
        LinearLayout layoutTicketsDetail = dialogView.findViewById(R.id.layout_tickets_detail);

        // Exact float comparison, so only a value of exactly 0 hides the section; any non-zero
        // amount, however small, keeps it shown.
        layoutBalance.setVisibility(transfer.balance == 0f ? View.GONE : View.VISIBLE);
        layoutPromo.setVisibility(transfer.promo_balance == 0f ? View.GONE : View.VISIBLE);
        layoutTokens.setVisibility(transfer.token_list.isEmpty() ? View.GONE : View.VISIBLE);
        layoutTokensDetail.setVisibility(transfer.token_list.isEmpty() ? View.GONE : View.VISIBLE);
        layoutTickets.setVisibility(transfer.ticket_list.isEmpty() ? View.GONE : View.VISIBLE);
        layoutTicketsDetail.setVisibility(transfer.ticket_list.isEmpty() ? View.GONE : View.VISIBLE);

        // Math.round on a float yields a whole int, so 12.5 shows as 13 and 12.4 as 12 before
        // currency formatting.
        txtBalance.setText(StringHelper.getCurrencySmall(Math.round(transfer.balance)));
        txtPromo.setText(StringHelper.getCurrencySmall(Math.round(transfer.promo_balance)));

        // Cleared before adding rows, so only this transfer's items appear in the container.
        layoutTokensDetail.removeAllViews();
        for (ShareAcceptObject item : transfer.token_list) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_confirm_share, null);
            TextView txtItem = itemView.findViewById(R.id.txt_item_detail);
            // Each row reads as the item name, " x ", and its count, for example "Drink x 3".
            txtItem.setText(item.name + " x " + item.count);
            layoutTokensDetail.addView(itemView);
        }

        layoutTicketsDetail.removeAllViews();
        for (ShareAcceptObject item : transfer.ticket_list) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_confirm_share, null);
            TextView txtItem = itemView.findViewById(R.id.txt_item_detail);
            txtItem.setText(item.name + " x " + item.count);
            layoutTicketsDetail.addView(itemView);
        }

        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The dialog is dismissed before the request starts, so the progress dialog is the
                // only thing on screen during the call.
                confirmSharedTransfer(transferUID);
            }
        });

        dialog.show();
    }

    /**
     * Accepts the transfer for this device's chip id in the current event. On success the code is
     * cleared first. If the response carries a transaction with a non-empty uid, it is stored
     * locally and applied to ChipData. checkSyncAgain then runs, whether or not a transaction came
     * back.
     */
    private void confirmSharedTransfer(String transferUID) {
        showProgressDialog(true);

        JSONObject params = new JSONObject();
        try {
            params.put("event_uid", CachedData.getString("current_event_uid", ""));
            params.put("transfer_uid", transferUID);
            params.put("dchip_id", DeviceUtil.getEventDChipId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RequestBody body = RequestBody.create(params.toString(), ApiClient.MEDIA_TYPE);
        ApiClient.getService().acceptInvitedTransfer(body).enqueue(new Callback<ShareResponse>() {
            @Override
            public void onResponse(@NonNull Call<ShareResponse> call, @NonNull Response<ShareResponse> response) {
                showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    CachedData.setString("transfer_invited_qr", "");
                    ShareResponse result = response.body();

                    Transaction transaction = result.transaction;
                    if (transaction != null && !StringHelper.isEmpty(transaction.uid)) {
                        // The local record takes its transaction number from the server's trans_id
                        // and gets a fixed operator name before it is saved.
                        transaction.trans_number = transaction.trans_id;
                        transaction.operator_name = "walletco";

                        DBManager.getInstance().addTransaction(transaction);
                        // Applied after the database insert, so the chip state matches the stored
                        // transaction.
                        ChipData.getInstance().updateByTransaction(transaction, false);
                    }

                    checkSyncAgain();
                } else {
                    String message = getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        message = ApiClient.getError(response.errorBody());
                    }
                    // On refusal the code stays cached, so the transfer is validated and offered
                    // again on the next resume.
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ShareResponse> call, @NonNull Throwable t) {
                showProgressDialog(false);
                t.printStackTrace();
                call.cancel();

                Toast.makeText(MainActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always returns true, so the base class treats every back press as handled. Back first closes
     * an open drawer. From the account view it asks before finishing; from any other view it
     * returns to the account view.
     */
    @Override
    protected boolean onBackButtonPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            if (getActiveFragment() == ACTIVE_VIEW.ACCOUNT) {
                DialogUtil.ConfirmExit(this, data -> finish());
            } else {
                replaceFragment(ACTIVE_VIEW.ACCOUNT);
            }
        }

        return true;
    }

    @Override
    public void onClick(View view) {

        // Every tap closes the drawer first, including taps on the header avatar and name.
        drawer.closeDrawer(GravityCompat.START);

        if (view.getId() == R.id.ll_personal_id) {
            replaceFragment(ACTIVE_VIEW.ACCOUNT);
        } else if (view.getId() == R.id.ll_payment_methods) {
            // Incognito users are sent to login instead of views that need an account: payment
            // methods here, and profile below.
            if (CachedData.isIncognitoMode()) {
                gotoLogin();
            } else {
                replaceFragment(ACTIVE_VIEW.PAYMENT_METHODS);
            }
        } else if (view.getId() == R.id.ll_access) {
            replaceFragment(ACTIVE_VIEW.ACCESS);
        } else if (view.getId() == R.id.ll_reload_balance) {
            replaceFragment(ACTIVE_VIEW.RELOAD_BALANCE);
        } else if (view.getId() == R.id.ll_token) {
            replaceFragment(ACTIVE_VIEW.TOKEN);
        } else if (view.getId() == R.id.ll_transactions) {
            replaceFragment(ACTIVE_VIEW.TRANSACTIONS);
        } else if (view.getId() == R.id.ll_refund) {
            replaceFragment(ACTIVE_VIEW.REFUND);
        } else if (view.getId() == R.id.ll_profile || view.getId() == R.id.img_avatar || view.getId() == R.id.txt_name) {
            if (CachedData.isIncognitoMode()) {
                gotoLogin();
            } else {
                replaceFragment(ACTIVE_VIEW.PROFILE);
            }
        } else if (view.getId() == R.id.ll_guide) {
            gotoGuideline();
        } else if (view.getId() == R.id.ll_share_operation_qr) {
            replaceFragment(ACTIVE_VIEW.SHARE_OPERATION_QR);
        } else if (view.getId() == R.id.ll_leave) {
            askToLeave();
        } else if (view.getId() == R.id.ll_legal) {
            gotoLegal();
        }
    }

    /**
     * Maps the fragment's class to its view value. TokenFragment has no branch, so while it is
     * shown this returns null, the same as before any fragment is attached.
     */
    private ACTIVE_VIEW getActiveFragment() {
        if (activeFragment instanceof AccountFragment) {
            return ACTIVE_VIEW.ACCOUNT;
        } else if (activeFragment instanceof PaymentMethodsFragment) {
            return ACTIVE_VIEW.PAYMENT_METHODS;
        } else if (activeFragment instanceof AccessesFragment) {
            return ACTIVE_VIEW.ACCESS;
        } else if (activeFragment instanceof ReloadBalanceFragment) {
            return ACTIVE_VIEW.RELOAD_BALANCE;
        } else if (activeFragment instanceof TransactionsFragment) {
            return ACTIVE_VIEW.TRANSACTIONS;
        } else if (activeFragment instanceof RefundFragment) {
            return ACTIVE_VIEW.REFUND;
        } else if (activeFragment instanceof ProfileFragment) {
            return ACTIVE_VIEW.PROFILE;
        } else if (activeFragment instanceof ShareOperationQRFragment) {
            return ACTIVE_VIEW.SHARE_OPERATION_QR;
        }

        return null;
    }

    /**
     * Returns early when the requested view is already shown. The swap is posted to the main
     * looper, so it runs after the current callback finishes. Two calls made before the first
     * runnable runs both compare against the old fragment. A new fragment instance is built on
     * every swap.
     */
    public void replaceFragment(final ACTIVE_VIEW nActive) {
        if (getActiveFragment() == nActive) return;

        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                switch (nActive) {
                    case ACCOUNT:
                        activeFragment = new AccountFragment(MainActivity.this);
                        break;
                    case PAYMENT_METHODS:
                        activeFragment = new PaymentMethodsFragment(MainActivity.this);
                        break;
                    case ACCESS:
                        activeFragment = new AccessesFragment(MainActivity.this);
                        break;
                    case TOKEN:
                        activeFragment = new TokenFragment(MainActivity.this);
                        break;
                    case RELOAD_BALANCE:
                        activeFragment = new ReloadBalanceFragment(MainActivity.this);
                        break;
                    case TRANSACTIONS:
                        activeFragment = new TransactionsFragment(MainActivity.this);
                        break;
                    case REFUND:
                        activeFragment = new RefundFragment(MainActivity.this);
                        break;
                    case PROFILE:
                        activeFragment = new ProfileFragment(MainActivity.this);
                        break;
                    case SHARE_OPERATION_QR:
                        activeFragment = new ShareOperationQRFragment(MainActivity.this);
                        break;
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.llFragmentContainer, activeFragment);
                // Allows the commit even after the activity state has been saved, so a swap posted
                // late does not throw; the cost is that the change may be lost if the activity is
                // restored.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    private void gotoRefund(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://walletco.example/refund?nfc_id=" + DeviceUtil.getEventDChipId()));
        startActivity(intent);
    }


    private void gotoGuideline() {
        // Opens the guide screen on top of this one; this activity stays on the back stack.
        Intent intent = new Intent(this, GuidelineActivity.class);
        startActivity(intent);
    }

    private void gotoLegal() {
        // Opens the privacy policy page in whatever app handles web links on the device.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://walletco.example/en/privacy_policy"));
        startActivity(intent);
    }

    /**
     * After confirmation it opens the event connection screen with isBack set to true. This
     * activity is not finished here, so it stays on the back stack.
     */
    private void askToLeave() {
        String message = getString(R.string.msg_leave_operation);
        DialogUtil.ConfirmDialog(this, message, new NotifyConfirm() {
            @Override
            public void onConfirm(Object data) {

                Intent intent = new Intent(MainActivity.this, ConnectEventActivity.class);
                intent.putExtra("isBack", true);
                startActivity(intent);

            }
        }, false);
    }

    /**
     * Public so other code can call it. The toast is shown even when the clipboard service is
     * unavailable and nothing was copied.
     */
    public void copyId2Clipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("dChipId", DeviceUtil.getEventDChipId());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(this, getString(R.string.msg_copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * The latest version string is read from the cache. Nothing happens while it is empty. A
     * negative versionCompare result is taken as this build being older, and then the user is
     * asked to update, on every resume until the build matches.
     */
    private void checkAppVersion() {
        String latestVersion = CachedData.getString("latest_version", "");

        if (StringHelper.isEmpty(latestVersion)) {
            return;
        }

        if (StringHelper.versionCompare("2.0.86", latestVersion) < 0) {
            DialogUtil.AlertDialog(this, getString(R.string.msg_install_new_version), new NotifyConfirm() {
                @Override
                public void onConfirm(Object data) {
                    gotoPlayStore();
                }
            });
        }
    }

    /**
     * Tries the store app's URI scheme first. If no activity can handle it, the same intent is
     * retried with the store web page. A second failure is ignored, so the tap then does nothing.
     */
    private void gotoPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.talvovik.cardholder.android"));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            // No store app: fall back to the store web page
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talvovik.cardholder.android"));
            try {
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Switches the access view to tab 1, but only while the access view is shown; otherwise the
     * call does nothing.
     */
    public void gotoMyAccesses() {
        if (getActiveFragment() == ACTIVE_VIEW.ACCESS) {
            ((AccessesFragment) activeFragment).setActiveTab(1);
        }
    }

    //==============================
    //          Menu Options
    //==============================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The notification item gets a custom action view, so the badge dot can sit inside it.
        getMenuInflater().inflate(R.menu.account, menu);

        MenuItem menuNotification = menu.findItem(R.id.action_notification);
        menuNotification.setActionView(R.layout.layout_action_notification);
        View vwActionView = menuNotification.getActionView();

        // The badge view exists only from here on; showNotificationBadge skips its update while
        // this is still null.
        vwBadge = vwActionView.findViewById(R.id.vw_badge);

        // A custom action view takes its own clicks instead of passing them to
        // onOptionsItemSelected, so it needs this listener.
        vwActionView.setOnClickListener(view -> gotoNotification());

        // Applies the unread flag right away, since it may have been set before the menu existed.
        showNotificationBadge();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sync item goes through checkSyncAgain, so a logged-out user gets the login or
        // session prompt instead of a sync.
        if (item.getItemId() == R.id.action_sync) {
            checkSyncAgain();
        } else if (item.getItemId() == R.id.action_notification) {
            gotoNotification();
        } else if (item.getItemId() == R.id.action_settings) {
            gotoSettings();
        } else {
            // Items this activity does not handle return false without calling the base class.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public so callers outside this class can refresh the dot. INVISIBLE rather than GONE keeps
     * the action view's size the same when the dot hides.
     */
    public void showNotificationBadge() {
        boolean hasUnreadNotification = CachedData.getBoolean("unread_notification", false);
        if (vwBadge != null) {
            vwBadge.setVisibility(hasUnreadNotification ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void gotoNotification() {
        // Opens the notifications screen, from either the custom action view or the menu item.
        Intent intent = new Intent(this, NotificationsActivity.class);
        startActivity(intent);
    }

    private void gotoSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
}
