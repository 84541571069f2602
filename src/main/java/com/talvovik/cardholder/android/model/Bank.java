/*
 * Serializable data holder for a bank's id, names, CLABE code and status.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class Bank implements Serializable {
    public int id;
    public String short_name;
    public String social_name;
    public String clabe;
    public int status;
}
