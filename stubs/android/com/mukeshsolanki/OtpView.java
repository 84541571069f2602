/*
 * Stand-in for com.mukeshsolanki's OtpView (android-otpview-pinview), which no registry here
 * serves: a plain EditText for the verification code (InputVerificationActivity reads getText()).
 */
package com.mukeshsolanki;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * It has no digit boxes, no item count and no completion listener, only a plain EditText.
 */
public class OtpView extends AppCompatEditText {
    public OtpView(Context context) {
        super(context);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
