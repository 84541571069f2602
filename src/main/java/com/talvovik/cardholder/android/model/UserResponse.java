/*
 * Serializable pair of a token string and the User returned with it.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class UserResponse implements Serializable {
    public String token;
    public User user;
}
