/*
 * Plain holder for a single token string.
 */
package com.talvovik.cardholder.android.model;

public class ClientToken {
    public String token;
}
