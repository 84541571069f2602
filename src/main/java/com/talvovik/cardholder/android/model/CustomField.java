/*
 * Serializable holder for one custom field: its key, title, required flag and an untyped value.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class CustomField implements Serializable {
    public String key;
    public String title;
    public boolean required;
    public Object value;
}
