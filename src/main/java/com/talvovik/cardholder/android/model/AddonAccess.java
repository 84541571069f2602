/*
 * Serializable data holder for an add-on access item: its event, category, date, texts, image and
 * location, three long price fields, and type, limit and count values. It also has a parent_uid
 * string and a priority and visibility flag. It carries both a numeric category_id and a nested
 * AccessCategory object.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class AddonAccess implements Serializable {
    public int id;
    public int event_id;
    public int category_id;
    public String ticket_date;
    public String uid;
    public String name;
    public String description;
    public String description_es;
    public String image;
    public String location;
    public long price;
    public long c_price;
    public int color;
    public int type;
    public int limit;
    public int personal_limit;
    public int count;
    public int sales_count;
    public String parent_uid;
    public long country_discounted_price;
    public int priority;
    public boolean is_show;

    public AccessCategory category;
}
