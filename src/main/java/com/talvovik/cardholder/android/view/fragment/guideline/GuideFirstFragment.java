/*
 * Shows the first guide page and styles its description so that all text after the first character
 * is bold.
 */
package com.talvovik.cardholder.android.view.fragment.guideline;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvovik.cardholder.android.R;

public class GuideFirstFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_guide_first, container, false);

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        TextView tv_description = view.findViewById(R.id.tv_description);
        // The string must have at least one character, because the spans below cover index 0 to 1
        // and 1 to the end; an empty string makes the first span out of range.
        String msg_enjoy_fast_entry = getString(R.string.to_enjoy_fast_entry);
        SpannableString spannableString = new SpannableString(msg_enjoy_fast_entry);

        // keep the first character normal
        StyleSpan normalSpan = new StyleSpan(Typeface.NORMAL);
        // Covers only index 0; the bold span starts right after it, so the two spans do not
        // overlap.
        spannableString.setSpan(normalSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // make the rest of the String bold
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Runs from index 1 to the length. For a 20-character string this bolds characters 1
        // through 19.
        spannableString.setSpan(boldSpan, 1, msg_enjoy_fast_entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set text to the TextView
        tv_description.setText(spannableString);
    }
}
