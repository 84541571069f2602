/*
 * Pairs a token name with a count, both set by the constructor.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class TokenInfo implements Serializable {
    public String name;
    public int count;

    public TokenInfo(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
