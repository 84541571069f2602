/*
 * Holds an event's settings as public fields, with no behaviour of its own. The fields are
 * strings, booleans, ints and floats covering rates, payment options, refund limits, fees, rules
 * text and sharing flags. It is Serializable, so it can go through Java serialization. Event holds
 * one in its config field but never stores it in the Event table.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

/**
 * No constructor, validation or defaults: unset fields stay null, false, 0 or 0.0f.
 */
public class EventConfig implements Serializable{
    public int event_id;
    /**
     * Rates, dates and balances in this group are held as Strings, so no numeric range or format
     * is checked here.
     */
    public String currency_rate;
    public String payment_currency;
    public String initial_rp;
    public String final_rp;
    public String initial_rr;
    public String final_rr;
    public String start_pre;
    public String end_pre;
    public String pre_promos;
    public String promo_ratio;
    public boolean is_pa_ticket;
    public boolean is_pa_table;
    public boolean is_pa_token;
    public boolean is_pa_reload;
    public boolean open_cashless;
    public boolean paypal;
    public boolean is_paypal;
    public boolean is_stripe;
    public boolean debit_card;
    public boolean venmo;
    public boolean is_cash;
    public boolean is_invoice;
    public boolean is_finish;
    public boolean offline;
    public boolean enable_open_voucher;
    /**
     * These pa_user fields are ints rather than booleans, so they can hold more than two states;
     * the default is 0.
     */
    public int pa_user_full_name;
    public int pa_user_email;
    public int pa_user_birthday;
    public int pa_user_gender;
    public boolean use_promo_first;
    public boolean universal_promo;
    public String pre_balances;
    public int max_dchip_balance;
    public int max_dchip_promo;
    /**
     * Refund limits are held as separate percent and amount ints. Nothing in this class ties them
     * together or keeps them in a range.
     */
    public int refund_min_consume_percent;
    public int refund_max_percent;
    public int refund_min_consume_amount;
    public int refund_max_amount;
    public boolean is_refund;
    public boolean is_refund_percent;
    public boolean is_refund_maximum;
    public boolean only_onsite_refund;
    public int restrict_refund_hours;
    public int refund_fee_percent;
    public int refund_fee_amount;
    public int auto_promo_min_balance;
    public int auto_promo_amount;
    public boolean auto_logout;
    public String rules;
    public String rules_es;
    public String rules_pt;
    public String backup_email;
    public int link_a_card_default;
    public boolean dchip_force_3rd_scan;
    public boolean ask_for18;
    public int service_charge_mode;
    public String donation_organization_name;
    public String dchip_banner_image_json;
    public String dchip_banner_images;
    /**
     * Fees are floats, so fractional values keep their precision only to float accuracy.
     */
    public float cashless_ticketing_fee;
    public float cashless_fee;
    public float payment_ticketing_fee;
    public float payment_fee;
    public String pa_policy_url;

    public String pa_custom_fields;
    public String pa_currency;
    public boolean share_tickets;
    public boolean share_balance;
    public boolean share_promo;
    public boolean first_reload_only;
    public boolean allow_refund_rule_to_online;

    public boolean non_us_bank;
    public boolean current_account;
    public boolean brazil_bank;
    public boolean iban;
    public boolean cci;
    public boolean savings_account;
    public boolean us_bank;
    public boolean share_tokens;
}
