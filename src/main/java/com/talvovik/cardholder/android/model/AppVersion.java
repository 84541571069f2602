/*
 * Plain holder for a version string and an application id.
 */
package com.talvovik.cardholder.android.model;

public class AppVersion {
    public String version;
    public String appid;
}
