/*
 * Name and count of one item in a token or ticket list.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class ShareAcceptObject implements Serializable {
    public int count;
    public String name;
}
