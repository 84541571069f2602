/*
 * Holds constants shared across the app: the tile colour resources, chosen by a product's colour
 * index, and the list of event ids that take the test payment keys.
 */
package com.talvovik.cardholder.android.common;

import com.talvovik.cardholder.android.R;

import java.util.Collections;
import java.util.List;

/**
 * color_array has 11 entries, so a colour index outside 0 to 10 throws
 * ArrayIndexOutOfBoundsException.
 */
public class Constant {

    /**
     * Product tile colours (colour resource ids), indexed by Product.color.
     */
    public static final int[] color_array = new int[] {
            R.color.tile0, R.color.tile1, R.color.tile2, R.color.tile3, R.color.tile4, R.color.tile5,
            R.color.tile6, R.color.tile7, R.color.tile8, R.color.tile9, R.color.tile10
    };

    /**
     * Ids of events that use the Stripe test keys. None: every event uses the live keys.
     */
    public static final List<Integer> TEST_EVENT_IDS = Collections.emptyList();
}
