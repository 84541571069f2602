/*
 * One option of a Modifier, built either as a field-by-field copy or from a JSON object; there is
 * no no-argument constructor.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ModifierItem implements Serializable {
    public int id;
    public int modifier_id;
    public String name;
    public int max_quantity;
    public int extra_price;
    public int count;

    /**
     * Every field is an int or an immutable String, so the copy is fully independent of the
     * source.
     */
    public ModifierItem(ModifierItem item) {
        id = item.id;
        modifier_id = item.modifier_id;
        name = item.name;
        max_quantity = item.max_quantity;
        extra_price = item.extra_price;
        count = item.count;
    }

    /**
     * A missing key leaves its field at 0 or null. A value of the wrong type throws, and the catch
     * skips every later key. For example, if max_quantity is "abc", then max_quantity, extra_price
     * and count all stay 0.
     */
    public ModifierItem(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                id = jsonObject.getInt("id");
            if (jsonObject.has("modifier_id"))
                modifier_id = jsonObject.getInt("modifier_id");
            if (jsonObject.has("name"))
                name = jsonObject.getString("name");
            if (jsonObject.has("max_quantity"))
                max_quantity = jsonObject.getInt("max_quantity");
            if (jsonObject.has("extra_price"))
                extra_price = jsonObject.getInt("extra_price");
            if (jsonObject.has("count"))
                count = jsonObject.getInt("count");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
