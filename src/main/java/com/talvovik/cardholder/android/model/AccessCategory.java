/*
 * Serializable data holder linking an access category's id, uid and name to an event id.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class AccessCategory implements Serializable {
    public int id;
    public String uid;
    public String name;
    public int event_id;
}
