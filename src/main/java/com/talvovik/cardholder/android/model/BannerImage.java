/*
 * Serializable data holder for a banner's link and image strings.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class BannerImage implements Serializable {
    public String link;
    public String image;
}
