/*
 * Declares the backend's HTTP endpoints as Retrofit method signatures. Retrofit builds the
 * implementation, and each method only returns a Call that does nothing until it is executed or
 * enqueued. A Call can run only once unless it is cloned. Most requests take a prebuilt okhttp3
 * RequestBody, which is sent unchanged, so callers serialize the content themselves. Every path
 * starts with a slash, so it resolves against the base URL's host and replaces any path the base
 * URL carries. Identifiers are spliced into the URL through @Path, and options are added through
 * @Query.
 */
package com.talvovik.cardholder.android.controller.api;

import com.talvovik.cardholder.android.model.AccessResponse;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.AddonAccess;
import com.talvovik.cardholder.android.model.AppVersion;
import com.talvovik.cardholder.android.model.Bank;
import com.talvovik.cardholder.android.model.BillingInfo;
import com.talvovik.cardholder.android.model.ClientToken;
import com.talvovik.cardholder.android.model.DonationResponse;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.EventConnection;
import com.talvovik.cardholder.android.model.EventGroupResponse;
import com.talvovik.cardholder.android.model.Notification;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.PaymentMethodResponse;
import com.talvovik.cardholder.android.model.PreloadResponse;
import com.talvovik.cardholder.android.model.Product;
import com.talvovik.cardholder.android.model.RedeemResponse;
import com.talvovik.cardholder.android.model.ReloadAmount;
import com.talvovik.cardholder.android.model.ShareAcceptResponse;
import com.talvovik.cardholder.android.model.ShareResponse;
import com.talvovik.cardholder.android.model.StripePaymentIntentResult;
import com.talvovik.cardholder.android.model.StripeRefundResponse;
import com.talvovik.cardholder.android.model.StripeRefundValidation;
import com.talvovik.cardholder.android.model.StripeSetupIntentResult;
import com.talvovik.cardholder.android.model.TicketResponse;
import com.talvovik.cardholder.android.model.Token;
import com.talvovik.cardholder.android.model.TokenResponse;
import com.talvovik.cardholder.android.model.Transaction;
import com.talvovik.cardholder.android.model.TransferTicketResponse;
import com.talvovik.cardholder.android.model.User;
import com.talvovik.cardholder.android.model.UserResponse;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * Event-scoped routes take either a String event_uid, as here, or an int event_id; Retrofit
     * URL-encodes the string before placing it in the path.
     */
    @GET("/api/v2.0/connections/event/{event_uid}")
    Call<EventConnection> getEventConnection(@Path("event_uid") String eventUid);

    @GET("/api/v2.0/me/billinginfo")
    Call<BillingInfo> getBillingInfo();

    /**
     * The Boolean is decoded from the response body; what the request body holds is left entirely
     * to the caller, as with every RequestBody parameter here.
     */
    @POST("/api/v2.0/verify/whatsapp/check")
    Call<Boolean> checkWhatsappVerification(@Body RequestBody body);

    @POST("/api/v2.0/verify/whatsapp/start")
    Call<Boolean> startWhatsappVerification(@Body RequestBody body);

    /**
     * The number is a single path segment, so Retrofit percent-encodes characters such as spaces
     * or '/' instead of letting them split the URL.
     */
    @GET("/api/v2.0/users/is_exist/phone/{phoneNumber}")
    Call<Boolean> checkPhoneExist(@Path("phoneNumber") String phoneNumber);

    @POST("/api/v2.0/auth/register")
    Call<UserResponse> registerUser(@Body RequestBody user
            , @Query("type") String loginType, @Query("firebaseUserIDToken") String idToken);

    /**
     * Values split between path and query: code 'X1' with eventId 42 yields
     * /api/v2.0/auth/register/code/X1/event/42, with type and firebaseUserIDToken appended as
     * query parameters.
     */
    @POST("/api/v2.0/auth/register/code/{code}/event/{eventId}")
    Call<UserResponse> completeProfileWithCode(@Body RequestBody user
            , @Path("code") String code, @Path("eventId") int eventId
            , @Query("type") String loginType, @Query("firebaseUserIDToken") String idToken);

    @POST("/api/v2.0/auth/login")
    Call<UserResponse> loginUser(@Body RequestBody user);

    @POST("/api/v2.0/auth/term/check")
    Call<Boolean> checkTerm(@Body RequestBody body);

    /**
     * Uses the same type and token query pair as registration but decodes the reply as a bare User
     * rather than a UserResponse.
     */
    @POST("/api/v2.0/auth/set/password")
    Call<User> resetPassword(@Body RequestBody body, @Query("type") String loginType, @Query("firebaseUserIDToken") String idToken);


    /**
     * This and the next three routes sit directly under /api with no version segment; the Object
     * result leaves the decoded reply untyped for the caller.
     */
    @POST("/api/invoices")
    Call<Object> invoices(@Body RequestBody body);

    @POST("/api/donates")
    Call<DonationResponse> donates(@Body RequestBody body);

    @POST("/api/refunds")
    Call<Object> refund(@Body RequestBody body);

    @POST("/api/banks/clabe")
    Call<List<Bank>> getBanks(@Body RequestBody body);

    @PUT("/api/v2.0/users")
    Call<User> updateUser(@Body RequestBody user);

    @GET("/api/v2.0/users/code/{usercode}")
    Call<User> getUserByCode(@Path("usercode") String userCode);

    /**
     * Plain GET returning a list, while getEventAccessTypes below is a POST that sends a body and
     * receives a TicketResponse wrapper instead.
     */
    @GET("/api/v2.0/accesses/all/event/{event_uid}")
    Call<List<AccessType>> getAllAccessTypes(@Path("event_uid") String eventUid);

    @POST("/api/v2.0/accesses/list/event/{event_uid}")
    Call<TicketResponse> getEventAccessTypes(@Path("event_uid") String eventUid
            , @Body RequestBody body);

    /**
     * The filter string is URL-encoded into the query; a null filter leaves the parameter off
     * entirely.
     */
    @GET("/api/new/landing/nfc")
    Call<Object> getRefundDetail(@Query("filter") String filter);

    @GET("/api/v2.0/tokens/event/{event_uid}")
    Call<List<Token>> getTokens(@Path("event_uid") String eventUid);

    /**
     * Four values are spliced into the path; token 5, event 'abc', quantity 2 and total 3 give
     * /api/v2.0/tokens/5/event/abc/validate/quantity/2/total_quantity/3.
     */
    @GET("/api/v2.0/tokens/{token_number}/event/{event_uid}/validate/quantity/{quantity}/total_quantity/{total_quantity}")
    Call<String> validateTokenQuantity(@Path("token_number") int tokenCode, @Path("event_uid") String eventUid, @Path("quantity") int quantity, @Path("total_quantity") int totalQuantity);

    /**
     * Same shape as the token check, but the last literal segment is totalquantity without an
     * underscore, so the two URLs cannot share one template.
     */
    @GET("/api/v2.0/accesses/{access_type_uid}/event/{event_uid}/validate/quantity/{quantity}/totalquantity/{total_quantity}")
    Call<String> validateAccessTypeQuantity(@Path("access_type_uid") String accessTypeUid, @Path("event_uid") String eventUid, @Path("quantity") int quantity, @Path("total_quantity") int totalQuantity);

    @POST("/api/v2.0/addon-accesses/list/event/{event_uid}")
    Call<List<AddonAccess>> getAddonAccesses(@Path("event_uid") String eventUid, @Body RequestBody body);

    @GET("/api/v2.0/events/{event_uid}")
    Call<Event> getEventInfo(@Path("event_uid") String eventUid);

    @GET("/api/v2.0/events/nickname/{nickname}")
    Call<Event> getEventInfoByNickname(@Path("nickname") String nickname);

    @GET("/api/v2.0/events/{event_uid}/tokens/code/{token_code}")
    Call<TokenResponse> getTokensByCode(@Path("event_uid") String eventUid, @Path("token_code") String tokenCode);

    /**
     * appid is sent as a query parameter and the reply decodes into AppVersion.
     */
    @GET("/api/v2.0/dchip/current")
    Call<AppVersion> getLatestVersion(@Query("appid") String appid);

    @GET("/api/v2.0/notifications")
    Call<List<Notification>> getNotifications();

    @GET("/api/v2.0/notifications/event/{event_id}")
    Call<List<Notification>> getEventNotifications(@Path("event_id") int eventId);

    @GET("/api/v2.0/events/{event_uid}/balances")
    Call<List<ReloadAmount>> getReloadAmounts(@Path("event_uid") String eventUid);

    @POST("/api/v2.0/transfers/share/friend-invite/email")
    Call<ShareResponse> shareFriend(@Body RequestBody body);

    @POST("/api/v2.0/transfers/friend-invite/accept")
    Call<ShareResponse> acceptInvitedTransfer(@Body RequestBody body);

    @POST("/api/v2.0/transfers/friend-invite/validate")
    Call<ShareAcceptResponse> validateInvitedTransfer(@Body RequestBody body);


    //    ====================================================================================================================================================
    //    DChip API
    //    ====================================================================================================================================================

    @POST("/api/v2.0/dchip/logs")
    Call<Void> uploadDChipInfo(@Body RequestBody body);

    /**
     * Differs from syncDChipTransaction below in both route and result: this one returns Object,
     * that one a String.
     */
    @POST("/api/v2.0/transactions/sync")
    Call<Object> virtualPosTransactionSync(@Body RequestBody body);

    @POST("/api/v2.0/dchip/transaction/sync")
    Call<String> syncDChipTransaction(@Body RequestBody body);

    @POST("/api/v2.0/refunds/dchip-auto-refund-stripe")
    Call<StripeRefundResponse> dChipAutoRefundStripe(@Body RequestBody body);

    /**
     * Void results, here and in other uploads, discard the response body, so only the HTTP status
     * shows whether the call succeeded.
     */
    @POST("/api/v2.0/fpcheckin")
    Call<Void> checkIn(@Body RequestBody body);

    @POST("/api/v2.0/fpcheckin/event/{event_id}/upload")
    Call<Void> uploadCheckIn(@Path("event_id") int eventID, @Body RequestBody body);

    /**
     * Mixes an int event id with a String chip id; event 7 and id 'A1' give
     * /api/v2.0/transactions/event/7/dchip/A1/ followed by the fixed refund-check segment.
     */
    @GET("/api/v2.0/transactions/event/{event_id}/dchip/{dchip_id}/can-be-refunded-by-stripe")
    Call<StripeRefundValidation> canBeRefundedByStripe(@Path("event_id") int eventId, @Path("dchip_id") String dChipID);

    @POST("/api/v2.0/transfers/event/{event_id}/ticket-used")
    Call<Void> markTicketAsUsed(@Path("event_id") int eventId, @Body RequestBody body);

    @POST("/api/v2.0/transfers/create-free-ticket-transfers")
    Call<String> createFreeTicketTransfers(@Body RequestBody body);

    /**
     * This and the next listing both take the event uid and return AccessResponse lists; they
     * differ only in the route they hit.
     */
    @GET("/api/v2.0/transfers/ticket/active/{event_uid}")
    Call<List<AccessResponse>> getActiveAccessTransfers(@Path("event_uid") String eventUid);

    @GET("/api/v2.0/transfers/ticket/notinprogress/notexpired/{event_uid}")
    Call<List<AccessResponse>> getAllValidTicketTransfers(@Path("event_uid") String eventUid);

    @POST("/api/v2.0/transfers/ticket/friend-invite/email")
    Call<String> sendTransferTicketEmail(@Body RequestBody body);

    @POST("/api/v2.0/transfers/ticket/friend-invite/validate")
    Call<TransferTicketResponse> validateTicketTransfer(@Body RequestBody body);

    @POST("/api/v2.0/transfers/ticket/friend-invite/accept")
    Call<String> acceptTransferTicket(@Body RequestBody body);

    @POST("/api/v2.0/transfers/ticket/transfer-ticket-to-another-device")
    Call<TransferTicketResponse> transferTicketToAnotherDevice(@Body RequestBody body);

    @GET("/api/v2.0/transfers/balance/active/{event_uid}/all")
    Call<List<PreloadResponse>> getActiveBalanceTransfers(@Path("event_uid") String eventUid);

    @POST("/api/v2.0/transfers/deposit")
    Call<List<PATransfer>> depositTransfers(@Body RequestBody body);

    /**
     * Unlike most routes this one uses the v3.0 prefix and takes two String ids, the event uid and
     * the device uid.
     */
    @GET("/api/v3.0/virualdevice/event/{event_uid}/device/{device_uid}/products")
    Call<List<Product>> getVirtualDeviceProducts(@Path("event_uid") String eventUid, @Path("device_uid") String deviceUid);

    /**
     * Sends a DELETE with neither body nor parameters, so the URL itself names no user.
     */
    @DELETE("/api/v2.0/users/delete/me")
    Call<String> deleteAccount();

    @POST("/api/v2.0/connections/{event_uid}/custom-fields")
    Call<EventConnection> updateCustomFields(@Path("event_uid")String eventUid, @Body RequestBody body);

    /**
     * Payment routes are split across prefixes: intent creation here is v2.0 while
     * confirmPaymentIntent below is v3.0, so each path must be kept as written.
     */
    @POST("/api/v2.0/stripe/create-payment-intent")
    Call<StripePaymentIntentResult> createPaymentIntent(@Body RequestBody body);

    @POST("/api/v3.0/braintree/createpurchase")
    Call<String> createBraintreePurchase(@Body RequestBody body);

    @GET("/api/v3.0/braintree/getclienttoken/{event_id}")
    Call<ClientToken> getBraintreeClientToken(@Path("event_id") int eventId);

    @POST("/api/v2.0/billinginfo/stripe")
    Call<Void> saveBillingInfo(@Body RequestBody body);

    @POST("/api/v2.0/stripe/create-setup-intent")
    Call<StripeSetupIntentResult> createSetupIntent(@Body RequestBody body);

    @GET("/api/v2.0/stripe/payment_methods/{event_id}")
    Call<PaymentMethodResponse> getPaymentMethods(@Path("event_id") int eventId);

    /**
     * Removal is a POST with a body to a detach route rather than an HTTP DELETE, and it replies
     * with a PaymentMethodResponse.
     */
    @POST("/api/v2.0/stripe/payment_methods/{event_id}/detach")
    Call<PaymentMethodResponse> deletePaymentMethod(@Path("event_id") int eventId, @Body RequestBody body);

    @POST("/api/v3.0/stripe/confirm-payment-intent")
    Call<ShareResponse> confirmPaymentIntent(@Body RequestBody body);

    @POST("/api/v2.0/transfers/dchip/payment-ticket-transfers")
    Call<Transaction> buyTicketsWithBalance(@Body RequestBody body);

    @POST("/api/v2.0/transfers/use-balance-by-dchip/all")
    Call<List<Transaction>> useReloadTransactions(@Body RequestBody body);

    @POST("/api/v2.0/transfers/redeem_promotion")
    Call<RedeemResponse> redeemPromotion(@Body RequestBody body);

    /**
     * The group nickname fills the path segment and is URL-encoded; the reply is a single
     * EventGroupResponse wrapper.
     */
    @GET("/api/v2.0/events/last_two_events/{nick_name}")
    Call<EventGroupResponse> getLastTwoEventsByGroupNickName(@Path("nick_name") String nickName);
}
