/*
 * Renders Token entries in item_share rows, each with a checkbox, the token name and an editable
 * count, in the same way as ShareTicketAdapter. Both controls write back into the caller's list,
 * so the list itself carries the selection out of the adapter. Each bind detaches the row's old
 * listeners and restores the checkbox and count from the token before attaching listeners for the
 * new position. A count above the token's count field is replaced by that maximum, and a toast
 * shows it.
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
import com.talvovik.cardholder.android.model.Token;

import java.util.List;

public class ShareTokenAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Not copied; isSelected and selectedCount on these objects are updated in place by the row
     * listeners.
     */
    private final List<Token> tokens;

    public ShareTokenAdapter(Context mContext, List<Token> tokens) {
        this.mContext = mContext;
        this.tokens = tokens;
    }

    @Override
    public int getCount() {
        return tokens.size();
    }

    @Override
    public Token getItem(int i) {
        return tokens.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows share id 0.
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
            // The Holder comes from the tag set at the end of the getView call that first built
            // this row.
            holder = (Holder) view.getTag();
        }

        final Token token = getItem(position);

        // A reused row still has the listeners of the row it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Runs after the old checkbox listener is cleared, so setting the restored state cannot
        // write into another token.
        holder.checkBox.setChecked(token.isSelected);
        holder.txtItemName.setText(token.name);
        // Detached first because setText fires every attached watcher; the previous one would
        // store this token's count at its old position. The field is null on a new row.
        holder.edtItemCount.removeTextChangedListener(holder.watcher);
        holder.edtItemCount.setText(String.valueOf(token.selectedCount));

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tokens.get(position).isSelected = isChecked;
            }
        });

        // Saved into the Holder so the next bind of this row can remove this exact watcher.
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
                        // The replacement setText triggers this method again with the maximum,
                        // which is then stored. With count 3, typing 10 shows "3" and sets
                        // selectedCount to 3.
                        if (count > token.count) {
                            holder.edtItemCount.setText(String.valueOf(token.count));
                            // Moves the cursor to the end of the new text.
                            holder.edtItemCount.setSelection(holder.edtItemCount.getText().length());
                            Toast.makeText(mContext, String.format(mContext.getString(R.string.max_value_is_s), String.valueOf(token.count)), Toast.LENGTH_SHORT).show();
                        } else {
                            tokens.get(position).selectedCount = count;
                        }
                    } catch (NumberFormatException e) {
                        // Unparseable text, for example digits beyond the int range, is only
                        // logged; selectedCount keeps its last value.
                        e.printStackTrace();
                    }
                } else {
                    // A cleared field means none selected.
                    tokens.get(position).selectedCount = 0;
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
         * The watcher now attached to edtItemCount, or null until the first bind.
         */
        TextWatcher watcher;
    }
}
