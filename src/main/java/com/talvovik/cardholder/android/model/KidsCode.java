/*
 * Serializable holder for a kids code. ParentData's constructor copies its area_name,
 * operator_name and dev_mac.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class KidsCode implements Serializable {
    public int event_id;
    public String pin;
    public String area_name;
    public String dev_mac;
    public String operator_name;
}
