/*
 * Wraps the cardholder backend's Retrofit API with three lazily built, shared clients and with
 * blocking helpers that each send one request and fold the reply into local state. Each helper
 * reads its inputs (event uid, event id, tokens) from CachedData, calls execute on the current
 * thread, and on success writes results into caller-supplied lists, DBManager rows, ChipData or
 * CachedData. Any exception or non-2xx reply is swallowed and reported only as an unchanged list,
 * false, null, empty string or 0. Because every call blocks, callers must run these helpers off
 * the Android main thread.
 */
package com.talvovik.cardholder.android.controller.api;

import android.os.Handler;
import android.os.Looper;

import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.db.DBManager;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.AccessResponse;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.AppVersion;
import com.talvovik.cardholder.android.model.BillingInfo;
import com.talvovik.cardholder.android.model.ChipData;
import com.talvovik.cardholder.android.model.ClientToken;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.EventConnection;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.PreloadResponse;
import com.talvovik.cardholder.android.model.ShareResponse;
import com.talvovik.cardholder.android.model.StripeBillingAddress;
import com.talvovik.cardholder.android.model.Transaction;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static final String TAG = "ApiClient";

    /**
     * Content type for every JSON request body built by the helpers.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Authenticated client, built on first use of getService and reused afterwards.
     */
    private static ApiInterface apiService = null;

    /**
     * Client without the bearer header and without an authenticator, used for version checks and
     * bulk transaction sync.
     */
    private static ApiInterface apiNoneService = null;

    /**
     * Client for the separate refund backend, built on first use of getRefundService.
     */
    private static ApiInterface apiRefundService = null;

    /**
     * Synchronized so two threads cannot both see null and build two clients; the base URL system
     * property is read only on that first build.
     */
    public static synchronized ApiInterface getService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // The logger is created on every call but attached only when a client is built.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        if (apiService == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .cache(null)
                    .addInterceptor(logging)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            // Headers are rebuilt per request, so a language or token change in
                            // CachedData takes effect on the next call without rebuilding the
                            // client.
                            builder.addHeader("language", StringHelper.getCurrentLanguage())
                                    .addHeader("connection", "close");
                            // The bearer header is sent only when a non-empty token is cached;
                            // OkHttp hands any 401 reply to TokenAuthenticator.
                            if (!StringHelper.isEmpty(CachedData.getString("token", ""))) {
                                builder.addHeader("Authorization", "Bearer " + CachedData.getString("token", ""));
                            }
                            return chain.proceed(builder.build());
                        }
                    })
                    .authenticator(new TokenAuthenticator())
                    .retryOnConnectionFailure(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("cardholder.api.url", "https://api.cardholder.example"))
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiService = retrofit.create(ApiInterface.class);
        }
        return apiService;
    }

    /**
     * Builds the same client shape as getService but with only the language and connection
     * headers.
     */
    public static synchronized ApiInterface getApiNoneAuthService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        if (apiNoneService == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            builder.addHeader("language", StringHelper.getCurrentLanguage())
                                    .addHeader("connection", "close");
                            return chain.proceed(builder.build());
                        }
                    })
                    .cache(null)
                    .retryOnConnectionFailure(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("cardholder.api.url", "https://api.cardholder.example"))
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiNoneService = retrofit.create(ApiInterface.class);
        }
        return apiNoneService;
    }

    /**
     * Shares the header and timeout setup of the others, adds no Authorization header in its
     * interceptor, but does pass 401 replies to TokenAuthenticator.
     */
    public static synchronized ApiInterface getRefundService() {
        if (apiRefundService == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .cache(null)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            builder.addHeader("language", StringHelper.getCurrentLanguage())
                                    .addHeader("connection", "close");
                            return chain.proceed(builder.build());
                        }
                    })
                    .authenticator(new TokenAuthenticator())
                    .retryOnConnectionFailure(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("cardholder.refund.url", "https://refund-backend.example"))
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiRefundService = retrofit.create(ApiInterface.class);
        }
        return apiRefundService;
    }

    /**
     * Returns the "message" field of a JSON error body, or an empty string for a null body, a
     * non-JSON body or a body lacking "message", since getString throws and the catch leaves
     * err_msg empty.
     */
    public static String getError(ResponseBody error_body) {
        String err_msg = "";

        if (error_body == null)
            return "";

        try {
            // ResponseBody.string reads and closes the stream, so the body cannot be read again
            // after this call.
            String error = error_body.string();
            JSONObject response = new JSONObject(error);
            err_msg = response.getString("message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return err_msg;
    }

    /**
     * Appends the transfer of each preload item for the current event to the caller's list; the
     * list is not cleared, and on failure it is left unchanged.
     */
    public static void getPreloadTransfers(List<PATransfer> preload_transfers) {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        Call<List<PreloadResponse>> call = ApiClient.getService().getActiveBalanceTransfers(current_event_uid);
        retrofit2.Response<List<PreloadResponse>> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Cancelling after a failed execute releases the call; response stays null and the
            // block below is skipped.
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            for(PreloadResponse preload_item:response.body()) {
                preload_transfers.add(preload_item.transfer);
            }
        }
    }

    /**
     * Sends the uids of the given transfers with this device's chip id, then stores and applies
     * each transaction the server returns.
     */
    public static void useReloadTransfers(List<PATransfer> transfers) {
        StringBuilder uids = new StringBuilder();
        for(PATransfer transfer:transfers) {
            // Every uid is followed by a comma, so transfers "a" and "b" produce "a,b," in the
            // request.
            uids.append(transfer.uid).append(",");
        }
        JSONObject body = new JSONObject();
        try {
            // The StringBuilder is serialized through its toString, so the JSON holds a plain
            // string.
            body.put("uids", uids);
            body.put("nfc_id", DeviceUtil.getEventDChipId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If a put above threw, the request is still sent with whatever fields were added before
        // the failure.
        RequestBody requestBody = RequestBody.create(body.toString(), MEDIA_TYPE);
        Call<List<Transaction>> call = ApiClient.getService().useReloadTransactions(requestBody);
        retrofit2.Response<List<Transaction>> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            for(Transaction transaction:response.body()) {
                // The server transaction is given fixed number and operator values and the current
                // time before being saved.
                transaction.trans_number = "000000000";
                transaction.operator_name = "app_operator";
                transaction.created_time = TimeHelper.getCurrentISO8601Time();

                // Each transaction is stored first and then applied to the shared ChipData, in
                // that order for every returned item.
                DBManager.getInstance().addTransaction(transaction);

                ChipData.getInstance().updateByTransaction(transaction, false);
            }
        }
    }

    /**
     * Adds the current event's active access transfers to the caller's list; nothing is added on
     * failure.
     */
    public static void getActiveAccessTransfer(List<AccessResponse> ticket_transfers) {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        Call<List<AccessResponse>> call = ApiClient.getService().getActiveAccessTransfers(current_event_uid);
        retrofit2.Response<List<AccessResponse>> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            ticket_transfers.addAll(response.body());
        }
    }

    /**
     * Same pattern as getActiveAccessTransfer but against the endpoint for all valid ticket
     * transfers.
     */
    public static void getAllValidTicketTransfers(List<AccessResponse> ticket_transfers) {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        Call<List<AccessResponse>> call = ApiClient.getService().getAllValidTicketTransfers(current_event_uid);
        retrofit2.Response<List<AccessResponse>> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            ticket_transfers.addAll(response.body());
        }
    }

    /**
     * Marks transfers as deposited on the server and returns true only for a 2xx reply.
     */
    public static boolean depositAccess(List<PATransfer> transfers) {
        StringBuilder uids = new StringBuilder();
        for(PATransfer transfer:transfers) {
            uids.append(transfer.uid).append(",");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("uids", uids);
            body.put("nfc_id", DeviceUtil.getEventDChipId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(body.toString(), MEDIA_TYPE);
        Call<List<PATransfer>> call = ApiClient.getService().depositTransfers(requestBody);
        retrofit2.Response<List<PATransfer>> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        // Success is judged by status alone; the caller's own transfer objects, not the response
        // body, are updated and saved.
        if (response != null && response.isSuccessful()) {
            for(PATransfer transfer:transfers) {
                // Each local transfer is flagged DEPOSIT, synced and time-stamped so later reads
                // from DBManager reflect the deposit.
                transfer.status = "DEPOSIT";
                transfer.is_synced = true;
                transfer.deposit_time = TimeHelper.getCurrentISO8601Time();

                DBManager.getInstance().addPATransfer(transfer);
            }
            return true;
        }
        return false;
    }

    /**
     * Appends every access type of the current event to the caller's list.
     */
    public static void getAllAccessType(List<AccessType> access_types) {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        Call<List<AccessType>> call = ApiClient.getService().getAllAccessTypes(current_event_uid);
        retrofit2.Response<List<AccessType>> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            access_types.addAll(response.body());
        }
    }

    /**
     * Reports this device and its chip state (balance, promo, token detail, ticket counts) to the
     * server; the reply is ignored.
     */
    public static void uploadDChipInfo() {
        int event_id = CachedData.getInt("event_id", 0);
        int user_id = CachedData.getInt("user_id", 0);
        String device_uid = CachedData.getString("device_unique_id", "");

        JSONObject body = new JSONObject();
        try {
            body.put("event_id", event_id);
            // user_id is sent only when a positive id is cached; with the default 0 the key is
            // omitted.
            if (user_id > 0)
                body.put("user_id", user_id);
            body.put("dchip_id", DeviceUtil.getEventDChipId());
            body.put("dchip_version", "2.0.86");
            body.put("dchip_os", "Android");
            body.put("dchip_info", DeviceUtil.getDeviceInfo());
            body.put("device_udid", device_uid);
            body.put("fcm_token", CachedData.getString("fcm_token", ""));
            // Falls back to "es" when no language is cached.
            body.put("language", CachedData.getString("language", "es"));
            body.put("balance", ChipData.getInstance().balance);
            body.put("promo", ChipData.getInstance().promo);
            body.put("token_detail", ChipData.getInstance().tokenAmount().tokenDetail());
            body.put("active_ticket", DBManager.getInstance().getActiveAccessTransferCount());
            // If any put throws, later keys are skipped but the partial body is still uploaded.
            body.put("used_ticket", DBManager.getInstance().getUsedAccessTransferCount());
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(body.toString(), MEDIA_TYPE);
        Call<Void> call = ApiClient.getService().uploadDChipInfo(requestBody);
        try {
            call.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            call.cancel();
        }
    }

    /**
     * Fetches the current event's connection data, caches it, and returns true on a 2xx reply with
     * a body even when it carries no event.
     */
    public static boolean getEventConnection() {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        Call<EventConnection> call = ApiClient.getService().getEventConnection(current_event_uid);
        retrofit2.Response<EventConnection> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            EventConnection event_connection = response.body();

            CachedData.setEventConnection(event_connection);

            // When an event is present it is inserted or updated by id, and its uid becomes the
            // current_event_uid used by all later helpers.
            if (event_connection.event != null) {
                Event event = event_connection.event;
                Event temp = DBManager.getInstance().getEventById(event.id);
                if (temp == null) {
                    DBManager.getInstance().addEvent(event);
                } else {
                    DBManager.getInstance().updateEvent(event);
                }
                CachedData.setString("current_event_uid", event.uid);
                CachedData.setEventInfo(event);
            }
            return true;
        }
        return false;
    }

    /**
     * Same upsert-and-cache steps as getEventConnection, but the body itself is the event.
     */
    public static boolean getEventInfo() {
        String current_event_uid = CachedData.getString("current_event_uid", "");
        Call<Event> call = ApiClient.getService().getEventInfo(current_event_uid);
        retrofit2.Response<Event> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            Event event = response.body();
            // Looks up by numeric id, so a known event is updated in place rather than duplicated.
            Event temp = DBManager.getInstance().getEventById(event.id);
            if (temp == null) {
                DBManager.getInstance().addEvent(event);
            } else {
                DBManager.getInstance().updateEvent(event);
            }

            CachedData.setString("current_event_uid", event.uid);
            CachedData.setEventInfo(event);
            return true;
        }
        return false;
    }

    // 0: not synced, 1: timed out, 2: synced
    public static int syncBulkTransactions(List<Transaction> unsynced_transactions, JSONArray transactions) {
        // One-element arrays let the delayed lambda and this method share mutable result and
        // finished flags, since lambdas capture only effectively final locals.
        final int[] result = {0};
        JSONObject body = new JSONObject();
        try {
            // A failure here returns 0 before any request is sent.
            body.put("transactions", transactions);
        } catch (Exception e) {
            e.printStackTrace();
            return result[0];
        }

        RequestBody requestBody = RequestBody.create(body.toString(), MEDIA_TYPE);
        // Uses the unauthenticated client, so no bearer header or token refresh applies.
        Call<String> call = ApiClient.getApiNoneAuthService().syncDChipTransaction(requestBody);

        boolean[] finished = {false};

        // Caps the wait at 5 seconds instead of the client's 20-second timeouts; the timer runs on
        // the main looper, so this method must run on another thread or the timer cannot fire
        // while execute blocks.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If the call has not finished, the result becomes 1 and the cancel makes execute
            // throw, leaving response null.
            if (!finished[0]) {
                result[0] = 1;
                call.cancel();
            }
        }, 5000);

        retrofit2.Response<String> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            call.cancel();
        } finally {
            // Set in finally so a timer that fires after execute returns, by success or exception,
            // changes nothing.
            finished[0] = true;
        }

        if (response != null && response.isSuccessful()) {
            String resStr = response.body();
            // Only a 2xx reply whose body equals "success" in any case counts; any other text
            // leaves the result at 0.
            if (!StringHelper.isEmpty(resStr) && resStr.equalsIgnoreCase("success")) {
                // Each passed transaction is flagged and marked synced in the database; the JSON
                // array itself is not touched.
                for (Transaction transaction : unsynced_transactions) {
                    transaction.is_synced = true;
                    DBManager.getInstance().setTransactionAsSynced(transaction.uid);
                }
                // Example: a "SUCCESS" reply after 2 seconds yields 2; no reply for 7 seconds
                // yields 1 at the 5-second mark; a 500 reply within 5 seconds yields 0.
                result[0] = 2;
            }
        }

        return result[0];
    }

    /**
     * Returns the billing address built from the server's billing info, or null on any failure.
     */
    public static StripeBillingAddress getBillingInfo() {
        StripeBillingAddress billing_address = null;
        Call<BillingInfo> call = ApiClient.getService().getBillingInfo();
        retrofit2.Response<BillingInfo> response = null;
        try {
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            call.cancel();
        }
        if (response != null && response.isSuccessful() && response.body() != null) {
            BillingInfo billingInfo = response.body();
            billing_address = new StripeBillingAddress(billingInfo.stripe_billing_info);
        }
        return billing_address;
    }

    /**
     * Saves a billing address; the reply is ignored.
     */
    public static void saveBillingAddress(String line1, String line2, String city, String state, String postal_code, String country) {
        JSONObject billing_info = new JSONObject();
        try {
            JSONObject address = new JSONObject();
            address.put("line1", line1);
            address.put("line2", line2);
            address.put("city", city);
            address.put("state", state);
            address.put("postal_code", postal_code);
            address.put("country", country);

            // The address is stored as a JSON string inside the outer object, so the body looks
            // like {"billing_info":"{\"line1\":...}"} rather than a nested object.
            billing_info.put("billing_info", address.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Returns without sending anything if building the JSON fails.
            return;
        }

        RequestBody requestBody = RequestBody.create(billing_info.toString(), MEDIA_TYPE);
        Call<Void> call = ApiClient.getService().saveBillingInfo(requestBody);
        try {
            call.execute();
        } catch (Exception e) {
            call.cancel();
        }
    }

    /**
     * Caches the latest published version string for this package under "latest_version"; the
     * cached value is unchanged on failure.
     */
    public static void getLatestVersion() {
        final String appPackageName = "com.talvovik.cardholder.android";
        // Asked through the unauthenticated client, so it works before login.
        Call<AppVersion> getLatestVersionCall = ApiClient.getApiNoneAuthService().getLatestVersion(appPackageName);
        retrofit2.Response<AppVersion> getLatestVersionResponse = null;
        try {
            getLatestVersionResponse = getLatestVersionCall.execute();
        } catch (Exception e) {
            e.printStackTrace();
            getLatestVersionCall.cancel();
        }
        if (getLatestVersionResponse != null && getLatestVersionResponse.isSuccessful() && getLatestVersionResponse.body() != null) {
            AppVersion app_version = getLatestVersionResponse.body();
            CachedData.setString("latest_version", app_version.version);
        }
    }

    /**
     * Returns the Braintree client token for the given event, or an empty string when the call
     * throws or returns a non-2xx status.
     */
    public static String getBraintreeClientToken(int event_id) {
        Call<ClientToken> getClientTokenCall = ApiClient.getService().getBraintreeClientToken(event_id);
        retrofit2.Response<ClientToken> getClientTokenResponse = null;
        try {
            getClientTokenResponse = getClientTokenCall.execute();
        } catch (Exception e) {
            getClientTokenCall.cancel();
        }
        return getClientTokenResponse != null && getClientTokenResponse.isSuccessful() ? getClientTokenResponse.body().token : "";
    }

    /**
     * Sends a payment intent id together with the cached event id (0 when none is cached) and
     * ignores the reply.
     */
    public static void confirmPaymentIntent(String pi_id) {
        JSONObject body = new JSONObject();
        try {
            body.put("event_id", CachedData.getInt("event_id", 0));
            body.put("pi_id", pi_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(body.toString(), MEDIA_TYPE);
        Call<ShareResponse> call = ApiClient.getService().confirmPaymentIntent(requestBody);
        try {
            call.execute();
        } catch (Exception ex) {
            // Failures are cancelled silently, without printing the stack trace.
            call.cancel();
        }
    }
}
