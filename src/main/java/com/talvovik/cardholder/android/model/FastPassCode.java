/*
 * Serializable holder for a fast-pass code: its type, event id, latitude and longitude as doubles,
 * area, operator, device MAC and an int array of access colors.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class FastPassCode implements Serializable {
    public String type;
    public int event_id;
    public double lat;
    public double lng;
    public String area_name;
    public String operator_name;
    public String dev_mac;
    public int[] access_colors;
}
