/*
 * Serializable data holder for a country code and name.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class Country implements Serializable {
    public String country_code;
    public String name;
}
