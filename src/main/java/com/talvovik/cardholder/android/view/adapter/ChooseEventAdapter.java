/*
 * Shows events as rows with a radio button and a name, and keeps a single choice in the
 * is_selected flag of each event. Tapping a row, or checking its radio button, calls
 * chooseEventByIndex. That method rewrites every flag so only the chosen index is true and then
 * redraws, so each row's button follows its flag.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.model.Event;

import java.util.List;

public class ChooseEventAdapter extends BaseAdapter {

    /**
     * The caller's list. Selection lives in the is_selected field of its events, so the caller can
     * read the current choice from this list.
     */
    private List<Event> events;
    Context mContext;

    public ChooseEventAdapter(Context context, List<Event> events) {
        this.mContext = context;
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_choose_event, null);
            holder = new Holder();
            holder.rbChoose = convertView.findViewById(R.id.rb_choose);
            holder.txtEventName = convertView.findViewById(R.id.txt_event_name);
            holder.view = convertView;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Event event = getItem(position);
        if (event == null) {
            return convertView;
        }

        // A reused row still has the listener of the row it showed before.
        holder.rbChoose.setOnCheckedChangeListener(null);
        holder.rbChoose.setChecked(event.is_selected);
        holder.txtEventName.setText(event.name);

        // Only a check selects. Unchecks are ignored, and the listener is attached after
        // setChecked, so restoring the state during a bind does not trigger a choice.
        holder.rbChoose.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chooseEventByIndex(position);
            }
        });
        // The whole row is tappable, and it captures the position it was bound with.
        holder.view.setOnClickListener(v -> chooseEventByIndex(position));

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * For example, with 3 events and index 1 the flags become false, true, false. An index outside
     * 0..size-1 clears every flag. notifyDataSetChanged then rebinds the rows so the radio buttons
     * match.
     */
    public void chooseEventByIndex(int selectedIndex) {
        for (int i = 0; i < events.size(); i++) {
            events.get(i).is_selected = i == selectedIndex;
        }
        notifyDataSetChanged();
    }

    static class Holder {
        RadioButton rbChoose;
        TextView txtEventName;
        View view;
    }
}
