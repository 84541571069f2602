/*
 * Serializable bundle that groups a buyer User, a PATransfer and an AccessType ticket as one
 * response object.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class TransferTicketResponse implements Serializable {
    public User buyer;
    public PATransfer transfer;
    public AccessType ticket;
}
