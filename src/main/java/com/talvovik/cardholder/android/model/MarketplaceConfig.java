/*
 * Serializable marketplace settings for one event. Event keeps one in marketplace_config but never
 * writes it to its table.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class MarketplaceConfig implements Serializable{
    public int id;
    public int event_id;
    public int payout_type;
    public int payment;
    public String rules;
    public String local_laws;
    public boolean location_required;
}
