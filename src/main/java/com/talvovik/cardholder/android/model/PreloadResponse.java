/*
 * Serializable wrapper holding one PATransfer, with no logic of its own.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

public class PreloadResponse implements Serializable {
    public PATransfer transfer;
}
