/*
 * One share choice for display: a type code, its icon and its label, all set once by the
 * constructor.
 */
package com.talvovik.cardholder.android.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ShareOptionItem implements Serializable {
    public int type;
    public Drawable imgDrawable;
    public String txt;


    public ShareOptionItem(int type, Drawable imgDrawable, String txt) {
        this.type = type;
        this.imgDrawable = imgDrawable;
        this.txt = txt;
    }
}
