/*
 * Describes one reload choice with its amount, promo and automatic token settings.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class ReloadAmount implements Serializable {
    public int count;
    public int id;
    public String photo;
    public int amount;
    public int promo;
    public String description_en;
    public String description_es;
    public boolean is_other;
    public boolean available_auto_tokens;
    public int auto_token_global_limit;
    public int auto_token_number;
    public int auto_token_quantity;

    /**
     * A positive global limit blocks tokens when available_auto_tokens is false. Otherwise number
     * and quantity must both be above 0, so number 2 with quantity 0 gives false.
     */
    public boolean isAutoTokenAvailable() {
        if (auto_token_global_limit > 0 && !available_auto_tokens)
            return false;
        return auto_token_number > 0 && auto_token_quantity > 0;
    }
}
