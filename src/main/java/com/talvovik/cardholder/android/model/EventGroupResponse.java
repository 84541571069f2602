/*
 * Serializable wrapper that pairs one EventGroup with a list of its Event objects.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.List;

public class EventGroupResponse implements Serializable {
    public EventGroup group;
    public List<Event> events;
}
