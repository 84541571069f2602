/*
 * A RecyclerView adapter that shows each event's logo, cropped to a circle, next to its name. It
 * sets no click handling. getItem lets callers read the event at a given position.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.model.Event;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.CustomViewHolder> {

    private final Context mContext;
    private final List<Event> events;

    public EventAdapter(Context context, List<Event> events) {
        this.mContext = context;
        this.events = events;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_event, null);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        Event item = getItem(i);
        // Calling into() on the holder's image view replaces any Glide request the recycled view
        // still had, so an old logo is not shown for a new event.
        Glide.with(mContext).load(item.logo_url)
                .circleCrop()
                .apply(RequestOptions.circleCropTransform())
                .into(customViewHolder.imgEvent);
        customViewHolder.txtEventName.setText(item.name);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * This is not an adapter override. Like List.get, it throws for a position outside 0..size-1.
     */
    public Event getItem(int position) {
        return events.get(position);
    }

    /**
     * Looks up the two child views once, when the holder is created.
     */
    static class CustomViewHolder extends RecyclerView.ViewHolder {

        ImageView imgEvent;
        TextView txtEventName;

        CustomViewHolder(View view) {
            super(view);
            imgEvent = view.findViewById(R.id.img_event);
            txtEventName = view.findViewById(R.id.txt_event_name);
        }
    }
}
