/*
 * Serializable response that pairs an AccessType with a PATransfer.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class AccessResponse implements Serializable {
    public AccessType details;
    public PATransfer transfer;
}
