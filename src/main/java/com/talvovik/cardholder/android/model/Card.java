/*
 * Serializable data holder for a card's brand, country, expiry month and year, and last four
 * digits.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class Card implements Serializable {
    public String brand;
    public String country;
    public int exp_month;
    public int exp_year;
    public String last4;
}
