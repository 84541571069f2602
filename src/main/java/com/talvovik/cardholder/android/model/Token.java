/*
 * One token kind for an event, with price, limits and counts, plus the isSelected and
 * selectedCount fields, which nothing in this class sets.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class Token implements Serializable {
    public int id;
    public String name;
    public String image;
    public int event_id;
    public int price;
    public int token_limit;
    public int personal_limit;
    public int number;
    public int count;

    public boolean enabled;
    public boolean first_reload;

    public int quantity;

    public boolean isSelected;

    public int selectedCount;
}
