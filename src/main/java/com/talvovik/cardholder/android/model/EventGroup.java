/*
 * Serializable holder for an event group's name, images, api_key and webhook_url, with no
 * behaviour.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class EventGroup implements Serializable {
    public int id;
    public String name;
    public String nick_name;
    public String background;
    public String logo;
    public String api_key;
    public String webhook_url;
}
