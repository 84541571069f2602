/*
 * Pairs one Event with one User and an int completion flag; it has no logic.
 */
package com.talvovik.cardholder.android.model;

public class EventConnection {
    public Event event;
    public User user;
    public int is_complete_info;
}
