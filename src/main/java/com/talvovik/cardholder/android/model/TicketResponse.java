/*
 * Two lists of access types returned together: tickets and code_tickets.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.List;

public class TicketResponse implements Serializable {
    public List<AccessType> tickets;
    public List<AccessType> code_tickets;
}
