/*
 * Stores user, event and app settings in one private SharedPreferences file, read and written
 * through typed static accessors keyed by the string constants below. init must run before any
 * other call, because every accessor uses the static preferences field that init assigns.
 * setUserInfo and setEventInfo copy server model objects into many separate keys, and setEventInfo
 * then posts "event_update" to the commands LiveData so observers can reload. Every preference
 * access holds sLock, and writes use apply, so reads see the new value at once while the disk
 * write happens in the background. Lists are stored as JSON array strings.
 */
package com.talvovik.cardholder.android.common.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.scottyab.aescrypt.AESCrypt;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.EventHelper;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.common.utils.TimeHelper;
import com.talvovik.cardholder.android.model.Event;
import com.talvovik.cardholder.android.model.EventConnection;
import com.talvovik.cardholder.android.model.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Only static members, so all callers share one cache and one lock; no instance is ever needed.
 */
public class CachedData {
    /**
     * Name of the preferences file that init opens; changing it makes every value saved under the
     * old name unreachable.
     */
    private static final String PREF_NAME   = "talvovik_mChip";

    /*
    Application data
     */
    public static final String token                = "token";
    /*
    Settings
     */
    public static final String kUserId               = "user_id";
    /**
     * The key strings themselves are what is persisted, so changing a value here orphans data
     * already saved under the old text; spaces in a key are accepted by SharedPreferences.
     */
    public static final String kUserCode             = "user code";
    public static final String kPhoneNumber          = "phone number";
    public static final String kPhoneVerified        = "phone verified";
    public static final String kEmail                = "email";
    public static final String kEmailVerified        = "email verified";
    public static final String kFirstName            = "first name";
    public static final String kLastName             = "last name";
    public static final String kGender               = "gender";
    public static final String kBirthday             = "birthday";
    public static final String kUserPhoto            = "photo";
    public static final String kCompleteProfile      = "complete profile";
    public static final String kDeviceUDID           = "device udid";
    public static final String kNData                = "ndata";    /* number of app data */
    public static final String kFirebaseVerificationId= "firebase_verification_id";   /* current verification ID*/
    public static final String kUserLoggedIn         = "user_logged_in";
    public static final String kLatestVersion        = "latest_version";
    public static final String kCheckSessionExpired  = "check_session_expired";
    public static final String kReadTour             = "read_tour";
    public static final String kTransactionCount     = "transaction_count";
    public static final String kRateNotNowTime       = "rate_not_now_time";
    public static final String kRated                = "rated";
    public static final String kDChipBannerList      = "dchip_banner_list";
    public static final String kDChipScanCnt         = "dchip_scan_cnt";
    public static final String kInvitedUserCode      = "invited_user_code";
    public static final String kHideConfirmation     = "hide_confirmation";
    public static final String kIsPAToken            = "is_pa_token";
    public static final String kReceiptEmail         = "receipt_email";

    /*
    Application settings
     */
    public static final String kSharePromo           = "share_promo";
    public static final String kShareTokens          = "share_tokens";
    public static final String kShareTickets         = "share_tickets";
    public static final String kShareBalance         = "share_balance";
    public static final String kLinkCardDefaultAmount= "link_card_default_amount";

    /*
    Event settings
     */
    public static final String kCurrentEventUid      = "current_event_uid";
    public static final String kChipMaxBalance       = "max_chip_balance";
    public static final String kChipMaxPromo         = "max_chip_promo";
    public static final String kEventId              = "event_id";
    public static final String kEventLogo            = "event_logo";
    public static final String kEventName            = "event_name";
    public static final String kEventImage           = "event_image";
    public static final String kEventPlace           = "event_place";
    public static final String kEventDChipBanner     = "dchip_banner";
    public static final String kEventDChipBannersWithLink = "dchip_banners_with_link";
    public static final String kEventCountryName     = "event_country_name";
    public static final String kEventCountryCode     = "event_country_code";
    public static final String kEventRulesEN         = "rules_en";
    public static final String kEventRulesES         = "rules_es";
    public static final String kEventRulesPT         = "rules_pt";
    public static final String kEventStartReload     = "start_pre";
    public static final String kEventEndReload       = "end_pre";
    public static final String kEventDateStart       = "date_start";
    public static final String kEventDateEnd         = "date_end";
    public static final String kEventDate            = "event_date";
    public static final String kEventTimezone        = "timezone";
    public static final String kEventWelcomeEN       = "event_welcome_en";
    public static final String kEventWelcomeES       = "event_welcome_es";
    public static final String kEventReloadAllowed   = "event_reload_allowed";
    public static final String kEventLoginSuggested  = "event_login_suggested";
    public static final String kIsCompleteInfo       = "is_complete_info";
    public static final String kEventOption          = "event_option";

    public static final String kEventAccessAllowed   = "event_access_allowed";   /* access content shown */
    public static final String kRedirectAccessView   = "redirect_access_view";
    public static final String kEventUidForAccessReferral = "event_uid_for_access_referral";
    public static final String kTicketAccessCode     = "ticket_access_code";
    public static final String kReferralCode         = "referral_code";
    public static final String kTransferInvitedQR    = "transfer_invited_qr"; // for referral
    public static final String kTicketInvitedQR      = "ticket_invited_qr"; // for access

    public static final String kAppIcon              = "app_icon";

    public static final String kLanguage             = "language";
    public static final String kCurrency             = "currency";
    public static final String kCurrencyMark         = "currency_mark";
    public static final String kCashlessFee          = "cashless_fee";
    public static final String kPaymentFee           = "payment_fee";
    public static final String kCashlessTicketFee    = "cashless_ticketing_fee";
    public static final String kPaymentTicketFee     = "payment_ticketing_fee";
    public static final String kIsInvoice            = "is_invoice";
    public static final String kIsRefund             = "is_refund";
    public static final String kOnlyOnsiteRefund     = "only_onsite_refund";
    public static final String kRefundFeeAmount      = "refund_fee_amount";
    public static final String kRefundFeePercent     = "refund_fee_percent";
    public static final String kRefundMaximumEnabled = "refund_max_enabled";
    public static final String kRefundMinConsumeEnabled = "refund_min_consume_enabled";
    public static final String kRefundMaxPercent     = "refund_max_percent";
    public static final String kRefundMaxAmount      = "refund_max_amount";
    public static final String kRefundMinConsumePercent = "refund_min_consume_percent";
    public static final String kRefundMinConsumeAmount  = "refund_min_consume_amount";
    /**
     * These four values are copied as strings from the event config in setEventInfo and are not
     * parsed here.
     */
    public static final String kInitialRR            = "initial_rr";
    public static final String kFinalRR              = "final_rr";
    public static final String kInitialRP            = "initial_rp";
    public static final String kFinalRP              = "final_rp";

    public static final String kDonationOrganizationName = "donation_organization_name";

    public static final String kServiceChargeMode    = "service_charge_mode";
    public static final String kFCMToken             = "fcm_token";
    public static final String kUnreadNotification   = "unread_notification";
    public static final String kIsOpenVoucher        = "is_open_voucher";
    public static final String kIsLinkCardSelected   = "is_link_card_selected";
    public static final String kPACurrency           = "pa_currency";      /* pa cashless currency*/
    public static final String kPaymentCurrency      = "payment_currency"; /* pa invoice currency */
    public static final String kCurrencyRate         = "currency_rate";
    public static final String kPredefinedTip        = "predefined_tip";
    public static final String kAutoTip              = "auto_tip";

    public static final String kPAUserCustomFields   = "pa_custom_fields";
    public static final String kPersonalizedTextColor= "personalized_text_color";
    public static final String kPersonalizedBgColor  = "personalized_bg_color";

    public static final String kRefundPaypal         = "refund_paypal";
    public static final String kRefundVenmo          = "refund_venmo";
    public static final String kRefundUSBank         = "refund_us_bank";
    public static final String kRefundNonUSBank      = "refund_non_us_bank";
    public static final String kRefundDebitCard      = "refund_debit_card";
    public static final String kRefundSavingsAccount = "refund_savings_account";
    public static final String kRefundCurrentAccount = "refund_current_account";
    public static final String kRefundBrazilBank     = "refund_brazil_bank";
    public static final String kRefundIBAN           = "refund_iban";
    public static final String kRefundCCI            = "refund_cci";
    public static final String kIsPayPal             = "is_paypal";
    public static final String kIsStripe             = "is_stripe";
    public static final String kIsCash               = "is_cash";
    public static final String kRestrictRefundHours  = "restrict_refund_hours";
    public static final String kAllowRefundLimitToOnline   = "allow_refund_rule_to_online";

    public static final String kIsEnded              = "is_ended";
    public static final String kNotActivated         = "not_activated";

    public static final String kDeviceUniqueId       = "device_unique_id";

    public static final String kDChipForce3rdScan    = "dchip_force_3rd_scan";
    public static final String kPAPolicyURL          = "pa_policy_url";

    public static final String kProfileFullName      = "profile_full_name";
    public static final String kProfileEmail         = "profile_email";
    public static final String kProfileGender        = "profile_gender";
    public static final String kProfileBirthday      = "profile_birthday";

    public static final String kUserIdAdded          = "user_id_added";

    /**
     * Stays null until init runs, so any getter or setter called earlier throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;
    /**
     * Guards preferences for every accessor; init and clearAll also lock the class monitor, taking
     * that lock before this one.
     */
    private static final Object sLock = new Object();

    /**
     * Calling this again re-reads the same named file and replaces the reference; the Context is
     * only used to open the file and is not stored.
     */
    public static synchronized void init(Context context) {
        synchronized (sLock) {
            preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Removes every key, including the login flag, so isIncognitoMode returns true and typed
     * getters return their defaults straight afterwards.
     */
    public static synchronized void clearAll() {
        synchronized (sLock) {
            preferences.edit().clear().apply();
        }
    }

    public static void clearEventInfo() {
    }

    /**
     * Profile counts as complete when the connection's is_complete_info is 1, or when the event
     * config lists no custom fields; for example is_complete_info 0 with an empty pa_custom_fields
     * still stores true. A null conn throws NullPointerException.
     */
    public static void setEventConnection(EventConnection conn) {
        // If the event or its config is null, only this flag decides the stored value.
        boolean profile_complete = conn.is_complete_info == 1;

        // no custom profile fields required by the event: nothing left to complete
        if(conn.event != null && conn.event.config != null && StringHelper.isEmpty(conn.event.config.pa_custom_fields)) {
            profile_complete = true;
        }

        // kIsCompleteInfo is the only key this method writes.
        CachedData.setBoolean(CachedData.kIsCompleteInfo, profile_complete);
    }

    /**
     * A null event returns early and leaves the previous event's values in place; otherwise the
     * basic fields are always overwritten, while the config-based keys and the event_update signal
     * happen only when evt.config is non-null.
     */
    public static void setEventInfo(Event evt) {
        if(evt == null) return;

        CachedData.setInt(CachedData.kEventId, evt.id);
        CachedData.setString(CachedData.kEventName, evt.name);
        CachedData.setString(CachedData.kEventImage, evt.photo_dual);

        CachedData.setString(CachedData.kEventLogo, evt.logo_url);
        CachedData.setString(CachedData.kEventPlace, evt.place);
        CachedData.setString(CachedData.kEventDChipBanner, evt.dchip_banner);
        CachedData.setString(CachedData.kCurrency, evt.currency);
        CachedData.setString(CachedData.kCurrencyMark, evt.currency_mark);
        // A missing country stores empty strings instead of keeping the previous event's country.
        CachedData.setString(CachedData.kEventCountryName, evt.country == null ? "" : evt.country.name);
        CachedData.setString(CachedData.kEventCountryCode, evt.country == null ? "" : evt.country.country_code);
        CachedData.setString(CachedData.kEventDate, evt.event_date);
        CachedData.setString(CachedData.kEventDateStart, evt.date_start);
        CachedData.setString(CachedData.kEventDateEnd, evt.date_end);
        CachedData.setString(CachedData.kEventTimezone, evt.timezone);
        CachedData.setString(CachedData.kEventWelcomeEN, evt.welcome_msg_en);
        CachedData.setString(CachedData.kEventWelcomeES, evt.welcome_msg_es);

        CachedData.setString(CachedData.kPersonalizedTextColor, evt.personalized_text_color);
        CachedData.setString(CachedData.kPersonalizedBgColor, evt.personalized_bg_color);

        // The access and referral codes are tied to the event uid they were saved for; when a
        // different event arrives they are cleared so they cannot carry over.
        String saved_event_uid_for_access_referral = CachedData.getString(CachedData.kEventUidForAccessReferral,"");

        // An empty uid skips the reset; for example saved "A" and new "B" clears everything, new
        // "A" keeps the codes, and saved "" with new "A" also clears.
        if(!StringHelper.isEmpty(evt.uid) && !evt.uid.equals(saved_event_uid_for_access_referral)) {
            // clear existing access code and referral code from old event
            CachedData.setString(CachedData.kTicketAccessCode, "");
            CachedData.setString(CachedData.kReferralCode, "");
            // The stored uid is reset to "" too, so the codes start again from empty until they
            // are saved anew.
            CachedData.setString(CachedData.kEventUidForAccessReferral, "");

            CachedData.setBoolean(CachedData.kRedirectAccessView, false);
        }

        // Starts as "" so that any failure while getting the key or decrypting still stores an
        // empty option, overwriting the previous event's value.
        String option = "";
        try {
            byte[] key = DeviceUtil.getOption();
            option = AESCrypt.decrypt(new String(key, StandardCharsets.UTF_8), evt.pa_option);
        } catch (Exception e) {
            // Only a fixed message is logged; the exception detail is dropped.
            Log.e("CachedData", "Decrypt Error");
        }
        CachedData.setString(CachedData.kEventOption, option);

        if(evt.config != null) {
            // A config value of 0 is replaced by a fallback (25000 for balance, 10000 for promo);
            // any other value, negative included, is stored unchanged.
            CachedData.setInt(CachedData.kChipMaxBalance, evt.config.max_dchip_balance == 0 ? 25000 : evt.config.max_dchip_balance);
            CachedData.setInt(CachedData.kChipMaxPromo, evt.config.max_dchip_promo == 0 ? 10000 : evt.config.max_dchip_promo);
            CachedData.setInt(CachedData.kServiceChargeMode, evt.config.service_charge_mode);
            CachedData.setBoolean(CachedData.kEventReloadAllowed, evt.config.is_pa_reload);
            CachedData.setBoolean(CachedData.kEventAccessAllowed, evt.config.is_pa_ticket);
            CachedData.setFloat(CachedData.kPaymentFee, evt.config.payment_fee);
            CachedData.setFloat(CachedData.kCashlessFee, evt.config.cashless_fee);
            CachedData.setFloat(CachedData.kPaymentTicketFee, evt.config.payment_ticketing_fee);
            CachedData.setFloat(CachedData.kCashlessTicketFee, evt.config.cashless_ticketing_fee);

            // PA currency falls back to the event currency when the config does not set one.
            if(StringHelper.isEmpty(evt.config.pa_currency)) {
                CachedData.setString(CachedData.kPACurrency, evt.currency);
            } else {
                CachedData.setString(CachedData.kPACurrency, evt.config.pa_currency);
            }

            // Payment currency uses the first non-empty of payment_currency, pa_currency and the
            // event currency; for example "", "EUR" and "USD" store "EUR".
            if(StringHelper.isEmpty(evt.config.payment_currency)) {
                CachedData.setString(CachedData.kPaymentCurrency, StringHelper.isEmpty(evt.config.pa_currency) ? evt.currency : evt.config.pa_currency);
            } else {
                CachedData.setString(CachedData.kPaymentCurrency, evt.config.payment_currency);
            }

            // The config carries the rate as a string; StringHelper.decodeFloat turns it into the
            // float stored here.
            CachedData.setFloat(CachedData.kCurrencyRate, StringHelper.decodeFloat(evt.config.currency_rate));

            CachedData.setString(CachedData.kEventRulesEN, evt.config.rules);
            CachedData.setString(CachedData.kEventRulesES, evt.config.rules_es);
            CachedData.setString(CachedData.kEventRulesPT, evt.config.rules_pt);

            CachedData.setString(CachedData.kEventStartReload, evt.config.start_pre);
            CachedData.setString(CachedData.kEventEndReload, evt.config.end_pre);

            // Same custom-field string that setEventConnection checks for emptiness when deciding
            // profile completeness.
            CachedData.setString(CachedData.kPAUserCustomFields, evt.config.pa_custom_fields);

            CachedData.setBoolean(CachedData.kIsInvoice, evt.config.is_invoice);

            CachedData.setBoolean(CachedData.kIsRefund, evt.config.is_refund);
            CachedData.setBoolean(CachedData.kOnlyOnsiteRefund, evt.config.only_onsite_refund);

            CachedData.setInt(CachedData.kRefundFeeAmount, evt.config.refund_fee_amount);
            CachedData.setInt(CachedData.kRefundFeePercent, evt.config.refund_fee_percent);

            CachedData.setBoolean(CachedData.kAllowRefundLimitToOnline, evt.config.allow_refund_rule_to_online);

            CachedData.setBoolean(CachedData.kRefundMaximumEnabled, evt.config.is_refund_maximum);
            CachedData.setBoolean(CachedData.kRefundMinConsumeEnabled, evt.config.is_refund_percent);
            CachedData.setInt(CachedData.kRefundMaxPercent, evt.config.refund_max_percent);
            CachedData.setInt(CachedData.kRefundMaxAmount, evt.config.refund_max_amount);
            CachedData.setInt(CachedData.kRefundMinConsumePercent, evt.config.refund_min_consume_percent);
            CachedData.setInt(CachedData.kRefundMinConsumeAmount, evt.config.refund_min_consume_amount);
            CachedData.setString(CachedData.kInitialRR, evt.config.initial_rr);
            CachedData.setString(CachedData.kFinalRR, evt.config.final_rr);
            CachedData.setString(CachedData.kInitialRP, evt.config.initial_rp);
            CachedData.setString(CachedData.kFinalRP, evt.config.final_rp);
            CachedData.setString(CachedData.kDonationOrganizationName, evt.config.donation_organization_name);

            // Called only after every refund fee, limit and rule key above has been written for
            // this event; the refund method flags below are written after it returns.
            EventHelper.checkRefundValid();

            /* refund methods */
            CachedData.setBoolean(CachedData.kRefundPaypal, evt.config.paypal);
            CachedData.setBoolean(CachedData.kRefundVenmo, evt.config.venmo);
            CachedData.setBoolean(CachedData.kRefundUSBank, evt.config.us_bank);
            CachedData.setBoolean(CachedData.kRefundNonUSBank, evt.config.non_us_bank);
            CachedData.setBoolean(CachedData.kRefundDebitCard, evt.config.debit_card);
            CachedData.setBoolean(CachedData.kRefundSavingsAccount, evt.config.savings_account);
            CachedData.setBoolean(CachedData.kRefundCurrentAccount, evt.config.current_account);
            CachedData.setBoolean(CachedData.kRefundBrazilBank, evt.config.brazil_bank);
            CachedData.setBoolean(CachedData.kRefundIBAN, evt.config.iban);
            CachedData.setBoolean(CachedData.kRefundCCI, evt.config.cci);

            CachedData.setBoolean(CachedData.kIsPayPal, evt.config.is_paypal);
            CachedData.setBoolean(CachedData.kIsStripe, evt.config.is_stripe);
            CachedData.setBoolean(CachedData.kIsCash, evt.config.is_cash);

            CachedData.setInt(CachedData.kRestrictRefundHours, evt.config.restrict_refund_hours);

            CachedData.setBoolean(CachedData.kIsPAToken, evt.config.is_pa_token);

            CachedData.setBoolean(CachedData.kDChipForce3rdScan, evt.config.dchip_force_3rd_scan);

            CachedData.setString(CachedData.kPAPolicyURL, evt.config.pa_policy_url);

            CachedData.setBoolean(CachedData.kIsOpenVoucher, evt.config.enable_open_voucher);

            CachedData.setInt(CachedData.kLinkCardDefaultAmount, evt.config.link_a_card_default);

            CachedData.setBoolean(CachedData.kIsLinkCardSelected, evt.config.enable_open_voucher);

            CachedData.setBoolean(CachedData.kShareBalance, evt.config.share_balance);
            CachedData.setBoolean(CachedData.kShareTickets, evt.config.share_tickets);
            CachedData.setBoolean(CachedData.kShareTokens, evt.config.share_tokens);
            CachedData.setBoolean(CachedData.kSharePromo, evt.config.share_promo);

            // The config sends 1 for each required profile field; any other value, 0 included,
            // stores false.
            CachedData.setBoolean(CachedData.kProfileFullName, evt.config.pa_user_full_name == 1 ? true : false);
            CachedData.setBoolean(CachedData.kProfileEmail, evt.config.pa_user_email == 1 ? true : false);
            CachedData.setBoolean(CachedData.kProfileGender, evt.config.pa_user_gender == 1 ? true : false);
            CachedData.setBoolean(CachedData.kProfileBirthday, evt.config.pa_user_birthday == 1 ? true : false);
            /* banner image json format parsing */
            ArrayList<String> dchip_banner_images = new ArrayList<>();

            // Malformed or missing JSON throws, is caught, and leaves the list empty or holding
            // only the elements read so far.
            try {
                JSONArray banners = new JSONArray(evt.config.dchip_banner_images);

                for(int i=0; i < banners.length(); i++) {
                    dchip_banner_images.add(banners.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stored even when parsing failed, so a bad banner string replaces the previous list
            // with an empty or partial one.
            CachedData.setArray(CachedData.kDChipBannerList, dchip_banner_images);

            // The linked banner JSON is kept as the raw string and is not parsed here.
            CachedData.setString(CachedData.kEventDChipBannersWithLink, evt.config.dchip_banner_image_json);

            // LiveData.setValue must run on the main thread and this method may be called from a
            // background thread, so the update is posted to the main looper; observers see it only
            // after every write above in this call.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> commands.setValue("event_update"));
        }
    }

    /**
     * True when PayPal or Stripe is enabled for the current event; both default to false, so
     * before any event is stored this returns false.
     */
    public static boolean isPayAvailable() {
        boolean isPayPal = CachedData.getBoolean(CachedData.kIsPayPal, false);
        boolean isStripe = CachedData.getBoolean(CachedData.kIsStripe, false);

        return isPayPal || isStripe;
    }

    /**
     * Same check as isPayAvailable, with cash also counted as a way to reload.
     */
    public static boolean isOnlineReloadAvailable() {
        boolean isPayPal = CachedData.getBoolean(CachedData.kIsPayPal, false);
        boolean isStripe = CachedData.getBoolean(CachedData.kIsStripe, false);
        boolean isCash = CachedData.getBoolean(CachedData.kIsCash, false);

        return isPayPal || isStripe || isCash;
    }

    /**
     * A null user throws NullPointerException; otherwise every profile key is overwritten and the
     * session is marked logged in.
     */
    public static void setUserInfo(User me) {
        CachedData.setInt(CachedData.kUserId, me.id);
        CachedData.setString(CachedData.kUserCode, me.code);
        CachedData.setString(CachedData.kPhoneNumber, me.phone);
        CachedData.setBoolean(CachedData.kPhoneVerified, me.phone_verified);
        CachedData.setString(CachedData.kEmail, me.email);
        CachedData.setBoolean(CachedData.kEmailVerified, me.email_verified);
        CachedData.setString(CachedData.kFirstName, me.first_name);
        CachedData.setString(CachedData.kLastName, me.last_name);
        CachedData.setString(CachedData.kGender, me.gender);

        // A non-empty birthday is stored after TimeHelper.getISO8601TimeFromString converts it; an
        // empty one stores "" so an older birthday does not remain.
        if(!StringHelper.isEmpty(me.birthday)) {
            CachedData.setString(CachedData.kBirthday, TimeHelper.getISO8601TimeFromString(me.birthday));
        } else {
            CachedData.setString(CachedData.kBirthday, "");
        }

        CachedData.setString(CachedData.kUserPhoto, me.photo_url);
        CachedData.setBoolean(CachedData.kCompleteProfile, me.complete_profile);

        CachedData.setBoolean(CachedData.kUserLoggedIn, true);

        // Resets the session-expired check for the new login and marks that login was suggested
        // for the event.
        CachedData.setBoolean(CachedData.kCheckSessionExpired, false);

        CachedData.setBoolean(CachedData.kEventLoginSuggested, true);
    }

    /**
     * With no login flag stored, which includes a fresh install or after clearAll, this returns
     * true.
     */
    public static boolean isIncognitoMode() {
        return !CachedData.getBoolean(CachedData.kUserLoggedIn, false);
    }

    /**
     * Both names must be present; "Ana" and "" returns "", while "Ana" and "Lee" returns "Ana
     * Lee".
     */
    public static String getUsername() {
        String firstName = CachedData.getString(CachedData.kFirstName, "");
        String lastName = CachedData.getString(CachedData.kLastName, "");

        if(!StringHelper.isEmpty(firstName) && !StringHelper.isEmpty(lastName)) {
            return firstName + " " + lastName;
        }

        return "";
    }

    /**
     * As SharedPreferences does, this throws ClassCastException if the key holds a value of
     * another type, so each key must always be read with the same type it was written with.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        synchronized (sLock) {
        return preferences.getBoolean(key, defValue);
    }
    }

    public static void setBoolean(String key, boolean value) {
        synchronized (sLock) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    public static String getString(String key, String defValue) {
        synchronized (sLock) {
        return preferences.getString(key, defValue);
    }
    }

    /**
     * Null becomes "", so keys written here never hold null and getString returns null only when
     * the key is missing and a null default is passed.
     */
    public static void setString(String key, String value) {
        if(value == null) value = "";

        synchronized (sLock) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public static int getInt(String key, int defValue) {
        synchronized (sLock) {
        return preferences.getInt(key, defValue);
    }
    }

    /**
     * Like every setter, apply updates memory at once and writes to disk later, so a value written
     * just before the process dies may be lost.
     */
    public static void setInt(String key, int value) {
        synchronized (sLock) {
            preferences.edit().putInt(key, value).apply();
        }
    }

    /**
     * Long values are read only through this getter and setLong; setEventInfo never writes one.
     */
    public static long getLong(String key, long defValue) {
        synchronized (sLock) {
            return preferences.getLong(key, defValue);
        }
    }

    public static void setLong(String key, long value) {
        synchronized (sLock) {
            preferences.edit().putLong(key, value).apply();
        }
    }

    public static float getFloat(String key, float defValue) {
        synchronized (sLock) {
        return preferences.getFloat(key, defValue);
    }
    }

    /**
     * Floats keep only single precision; setEventInfo uses this for fees and the currency rate.
     */
    public static void setFloat(String key, float value) {
        synchronized (sLock) {
            preferences.edit().putFloat(key, value).apply();
        }
    }

    /**
     * The list is stored as a JSON array string, so the key is a plain string preference that
     * getString can also read.
     */
    public static void setArray(String key, ArrayList<String> values) {
        JSONArray jsonArray = new JSONArray(values);
        String json = jsonArray.toString();
        synchronized (sLock) {
            preferences.edit().putString(key, json).apply();
        }
    }

    /**
     * A missing key gives "", which JSONArray rejects; the exception is caught and an empty list
     * comes back. Each element is returned as a string, whatever its JSON type.
     */
    public static ArrayList<String> getArray(String key) {
        ArrayList<String> values = new ArrayList<>();
        String json;
        synchronized (sLock) {
            json = preferences.getString(key, "");
        }

        try {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                values.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Stored in the same JSON string form as setArray, but read back with getDoubleArray.
     */
    public static void setDoubleArray(String key, ArrayList<Double> values) {
        JSONArray jsonArray = new JSONArray(values);
        String json = jsonArray.toString();
        synchronized (sLock) {
            preferences.edit().putString(key, json).apply();
        }
    }

    /**
     * A missing key returns an empty list; an element that cannot be read as a number throws, and
     * the list keeps only the elements before it.
     */
    public static ArrayList<Double> getDoubleArray(String key) {
        ArrayList<Double> values = new ArrayList<>();
        String json;
        synchronized (sLock) {
            json = preferences.getString(key, "");
        }

        try {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                values.add(jsonArray.getDouble(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Stored as a JSON array of true and false values under a string key.
     */
    public static void setBooleanArray(String key, ArrayList<Boolean> values) {
        JSONArray jsonArray = new JSONArray(values);
        String json = jsonArray.toString();
        synchronized (sLock) {
            preferences.edit().putString(key, json).apply();
        }
    }

    /**
     * A missing key returns an empty list; an element that cannot be read as a boolean stops the
     * loop, and only the elements before it are kept.
     */
    public static ArrayList<Boolean> getBooleanArray(String key) {
        ArrayList<Boolean> values = new ArrayList<>();
        String json;
        synchronized (sLock) {
            json = preferences.getString(key, "");
        }

        try {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                values.add(jsonArray.getBoolean(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * App-wide command channel for observers; the only value this class sends is "event_update",
     * posted on the main thread at the end of setEventInfo. As with any LiveData, an observer that
     * becomes active later still receives the latest value.
     */
    public final static MutableLiveData<String> commands = new MutableLiveData<>();
}
