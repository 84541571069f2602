/*
 * Callback interface that receives the adapter position of a tapped list item.
 */
package com.talvovik.cardholder.android.common.notify;

/**
 * Click on the item at a list position.
 */
public interface ItemClickListener {
    void onClick(int position);
}
