/*
 * Lists the user's saved card payment methods for the current event, fetched from the API, and
 * lets the user delete one or add one. Loading and deleting each get the full list back in the
 * response. Both refresh the shared adapter list and show or hide the empty-state text in the same
 * way. Adding a method opens AddPaymentMethodActivity, and the list reloads only if that activity
 * returns RESULT_OK. Requests use the cached "event_id", which is 0 when unset. A 401 reply leads
 * to the host's session-expired prompt instead of a toast.
 */
package com.talvovik.cardholder.android.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.notify.NotifyConfirm;
import com.talvovik.cardholder.android.common.utils.DialogUtil;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.PaymentMethodResponse;
import com.talvovik.cardholder.android.model.StripePaymentMethod;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;
import com.talvovik.cardholder.android.view.activity.payment.AddPaymentMethodActivity;
import com.talvovik.cardholder.android.view.adapter.PaymentMethodAdapter;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethodsFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "PaymentMethodsFragment";

    /**
     * Replaced with the host activity in onCreateView, so both constructors end up with a usable
     * value.
     */
    private BaseActivity activity;
    /**
     * Backing list shared with mAdapter. Both network callbacks clear and refill it in place, then
     * notify the adapter.
     */
    private ArrayList<StripePaymentMethod> paymentMethods;
    private PaymentMethodAdapter mAdapter;
    private TextView txtNoPaymentMethod;
    private ActivityResultLauncher<Intent> addPaymentMethodResultLauncher;

    /**
     * The system rebuilds the fragment through this constructor. Every method here dereferences
     * activity, so onCreateView takes it from the host.
     */
    public PaymentMethodsFragment(){}

    public PaymentMethodsFragment(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_methods, container, false);
        activity = (BaseActivity) requireActivity();
        initVariable();
        initUI(v);
        loadPaymentMethods();
        return v;
    }

    private void initVariable() {
        paymentMethods = new ArrayList<>();
        // The adapter's callback passes the tapped StripePaymentMethod. The confirmation text
        // masks the card, so last4 "4242" reads as "**** 4242". Deletion is sent by the method's
        // id only after the user confirms.
        mAdapter = new PaymentMethodAdapter(activity, paymentMethods, true, new NotifyConfirm() {
            @Override
            public void onConfirm(Object value) {
                StripePaymentMethod paymentMethod = (StripePaymentMethod) value;
                String digits = String.format("**** %s", paymentMethod.card.last4);
                String msg = String.format(getString(R.string.delete_payment_method), digits);
                DialogUtil.ConfirmDialog(activity, msg, new NotifyConfirm() {
                    @Override
                    public void onConfirm(Object value) {
                        deletePaymentMethod(paymentMethod.id);
                    }
                }, false);
            }
        });

        // Registered from onCreateView, which runs before the fragment reaches STARTED, as the
        // launcher API requires.
        addPaymentMethodResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        loadPaymentMethods();
                    }
                });
    }

    private void initUI(View view) {
        ListView lstPaymentMethod = view.findViewById(R.id.lst_payment_access);
        lstPaymentMethod.setOnItemClickListener((adapterView, view1, i, l) -> {
            StripePaymentMethod paymentService = mAdapter.getItem(i);
        });
        lstPaymentMethod.setAdapter(mAdapter);

        // Empty-state label, shown when the server returns no payment methods.
        txtNoPaymentMethod = view.findViewById(R.id.txt_no_payment_method);

        Button btnAddPaymentMethod = view.findViewById(R.id.btn_add_payment_method);
        // The fragment is the click listener. onClick filters by view id.
        btnAddPaymentMethod.setOnClickListener(this);
    }

    /**
     * The progress dialog is hidden in both callbacks.
     */
    private void loadPaymentMethods() {
        activity.showProgressDialog(true);

        int eventId = CachedData.getInt("event_id", 0);
        Call<PaymentMethodResponse> apiCall = ApiClient.getService().getPaymentMethods(eventId);
        apiCall.enqueue(new Callback<PaymentMethodResponse>() {
            @Override
            public void onResponse(Call<PaymentMethodResponse> call, Response<PaymentMethodResponse> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    PaymentMethodResponse data = response.body();
                    // The list is cleared before the branch, so an empty response leaves an empty
                    // list with the empty-state label visible.
                    paymentMethods.clear();
                    if (data.paymentMethods.isEmpty()) {
                        txtNoPaymentMethod.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                    else {
                        txtNoPaymentMethod.setVisibility(View.GONE);
                        paymentMethods.addAll(data.paymentMethods);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // The message is built before the 401 check but is shown only for other error
                    // codes.
                    String errorMessage = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        errorMessage = ApiClient.getError(response.errorBody());
                    }
                    if (response.code() == 401) {
                        activity.confirmSessionExpired();
                    }
                    else {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentMethodResponse> call, Throwable e) {
                activity.showProgressDialog(false);
                e.printStackTrace();
                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The body carries only the payment method id, and the event id goes as a separate argument.
     * The response already holds the remaining methods, so it is applied just as
     * loadPaymentMethods applies its own, with no separate reload.
     */
    private void deletePaymentMethod(String paymentMethodId) {
        activity.showProgressDialog(true);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("payment_method_id", paymentMethodId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        int eventId = CachedData.getInt("event_id", 0);
        RequestBody body = RequestBody.create(jsonBody.toString(), ApiClient.MEDIA_TYPE);
        Call<PaymentMethodResponse> apiCall = ApiClient.getService().deletePaymentMethod(eventId, body);
        apiCall.enqueue(new Callback<PaymentMethodResponse>() {
            @Override
            public void onResponse(Call<PaymentMethodResponse> call, Response<PaymentMethodResponse> response) {
                activity.showProgressDialog(false);
                if (response.isSuccessful() && response.body() != null) {
                    PaymentMethodResponse data = response.body();
                    paymentMethods.clear();
                    if (data.paymentMethods.isEmpty()) {
                        txtNoPaymentMethod.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                    else {
                        txtNoPaymentMethod.setVisibility(View.GONE);
                        paymentMethods.addAll(data.paymentMethods);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    String errorMessage = activity.getString(R.string.something_went_wrong);
                    if (response.errorBody() != null) {
                        errorMessage = ApiClient.getError(response.errorBody());
                    }
                    if (response.code() == 401) {
                        activity.confirmSessionExpired();
                    }
                    else {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentMethodResponse> call, Throwable e) {
                activity.showProgressDialog(false);
                e.printStackTrace();
                call.cancel();
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the add button is wired to this listener. The id check keeps other views from
        // launching the add screen.
        if (v.getId() == R.id.btn_add_payment_method) {
            Intent addIntent = new Intent(activity, AddPaymentMethodActivity.class);
            addPaymentMethodResultLauncher.launch(addIntent);
        }
    }
}
