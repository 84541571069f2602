/*
 * Displays the fragment_guide_reload guide layout; it has no state, arguments or click handling.
 */
package com.talvovik.cardholder.android.view.fragment.guideline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talvovik.cardholder.android.R;

public class GuideReloadFragment extends Fragment {

    /**
     * attachToRoot stays false: the container supplies layout parameters, and the fragment manager
     * attaches the view later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_guide_reload, container, false);
    }
}
