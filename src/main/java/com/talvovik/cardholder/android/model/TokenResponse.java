/*
 * A list of tokens together with a code_token string.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.List;

public class TokenResponse implements Serializable {
    public List<Token> tokens;
    public String code_token;
}
