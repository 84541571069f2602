/*
 * Single-method callback through which a dialog or screen passes its result object back to its
 * caller.
 */
package com.talvovik.cardholder.android.common.notify;

/**
 * Callback of a dialog or screen action. The value depends on the caller (null, an amount, a
 * position, a selection...).
 */
public interface NotifyConfirm {
    void onConfirm(Object obj);
}
