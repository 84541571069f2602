/*
 * Builds a billing address from a JSON string with the optional keys line1, line2, city, state,
 * postal_code and country. Each key is copied into the field of the same name.
 */
package com.talvovik.cardholder.android.model;

import com.talvovik.cardholder.android.common.utils.StringHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class StripeBillingAddress implements Serializable {
    public String line1;
    public String line2;
    public String city;
    public String state;
    public String postal_code;
    public String country;

    public StripeBillingAddress(String stringAddress) {
        // Null or empty input leaves all six fields null.
        if (StringHelper.isEmpty(stringAddress)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(stringAddress);

            if (json.has("line1")) {
                line1 = json.getString("line1");
            }

            if (json.has("line2")) {
                line2 = json.getString("line2");
            }

            if (json.has("city")) {
                city = json.getString("city");
            }

            if (json.has("state")) {
                state = json.getString("state");
            }

            if (json.has("postal_code")) {
                postal_code = json.getString("postal_code");
            }

            if (json.has("country")) {
                country = json.getString("country");
            }

        } catch (Exception e) {
            // A parse error is printed and swallowed, so the object keeps any fields read before
            // the failure and the rest stay null.
            e.printStackTrace();
        }
    }
}
