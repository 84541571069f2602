/*
 * Link created for a share, with the transaction it belongs to.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class ShareResponse implements Serializable {
    public String link;
    public Transaction transaction;
}
