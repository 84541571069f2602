/*
 * Serializable data holder tying an event and a device (MAC address, name, area) to an activity
 * value and an array of product UIDs.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class ActivityCode implements Serializable {
    public int event_id;
    public String dev_mac;
    public int activity;
    public String device_name;
    public String area_name;

    public String[] productUIDList;
}
