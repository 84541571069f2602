/*
 * Binds a list of AccessType entries to item_share rows, each with a checkbox, a name and an
 * editable count. User edits are written straight back into the list objects the caller passed in.
 * getView first restores a row from the entry's isSelected and selectedCount, then attaches new
 * listeners tied to that position, so the caller reads the choices by inspecting the list
 * afterwards. A typed count is capped at the entry's count field, and a toast shows that maximum.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.model.AccessType;

import java.util.List;

public class ShareTicketAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference, not copied; the listeners in getView change its entries in place.
     */
    private final List<AccessType> tickets;

    public ShareTicketAdapter(Context mContext, List<AccessType> tickets) {
        this.mContext = mContext;
        this.tickets = tickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public AccessType getItem(int i) {
        return tickets.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell entries apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        Holder holder;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            view = vi.inflate(R.layout.item_share, null);

            holder = new Holder();

            holder.checkBox = view.findViewById(R.id.check_item);
            holder.txtItemName = view.findViewById(R.id.txt_item_name);
            holder.edtItemCount = view.findViewById(R.id.edt_item_count);

        } else {
            // A recycled row carries the Holder stored by the setTag call at the end of an earlier
            // getView.
            holder = (Holder) view.getTag();
        }

        final AccessType ticket = getItem(position);

        // A reused row still has the listeners of the row it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        // With the old listener detached, restoring the checked state writes nothing back to the
        // entry the row showed before.
        holder.checkBox.setChecked(ticket.isSelected);
        holder.txtItemName.setText(ticket.name);
        // Without this, the setText below would fire the previous watcher and copy this entry's
        // count into the entry at the old position. On a freshly inflated row the watcher is still
        // null.
        holder.edtItemCount.removeTextChangedListener(holder.watcher);
        holder.edtItemCount.setText(String.valueOf(ticket.selectedCount));

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tickets.get(position).isSelected = isChecked;
            }
        });

        // The watcher is kept in the Holder so the next bind of this row can remove exactly this
        // instance.
        holder.edtItemCount.addTextChangedListener(holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String text = charSequence.toString();
                if (!text.isEmpty()) {
                    try {
                        int count = Integer.parseInt(text);
                        // Resetting the text re-enters this method with the maximum, which then
                        // passes the check and is stored. For example, with count 5, typing 7
                        // leaves "5" in the field and selectedCount at 5.
                        if (count > ticket.count) {
                            holder.edtItemCount.setText(String.valueOf(ticket.count));
                            // Puts the cursor after the replaced text so further typing appends.
                            holder.edtItemCount.setSelection(holder.edtItemCount.getText().length());
                            Toast.makeText(mContext, String.format(mContext.getString(R.string.max_value_is_s), String.valueOf(ticket.count)), Toast.LENGTH_SHORT).show();
                        } else {
                            tickets.get(position).selectedCount = count;
                        }
                    } catch (NumberFormatException e) {
                        // Text that does not parse as an int, such as a number above
                        // Integer.MAX_VALUE, is logged and leaves selectedCount at its previous
                        // value.
                        e.printStackTrace();
                    }
                } else {
                    // An emptied field counts as zero selected.
                    tickets.get(position).selectedCount = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        view.setTag(holder);

        return view;
    }

    static class Holder {
        CheckBox checkBox;
        TextView txtItemName;
        EditText edtItemCount;
        /**
         * The watcher currently attached to edtItemCount, or null before the row's first bind.
         */
        TextWatcher watcher;
    }
}
