/*
 * Serializable data holder for one access type: its event, date, name, price, count, descriptions,
 * image, color and location, plus isSelected, selectedCount and transferUids fields.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.List;

public class AccessType implements Serializable {
    public int id;
    public int event_id;
    public String ticket_date;
    public String name;
    public String uid;
    public long price;
    public int count;
    public int selectedCount;
    public String description;
    public String description_es;
    public String image;
    public int color;
    public String location;

    public boolean isSelected;
    public List<String> transferUids;
}
