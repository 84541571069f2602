/*
 * Models a product modifier that owns a list of ModifierItem options. There are three ways to
 * build one: the empty constructor leaves every field at its default, the copy constructor makes a
 * deep copy, and the JSON constructor parses an object whose keys match the field names.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Modifier implements Serializable {
    public int id;
    public int product_id;
    public boolean is_required;
    public String name;
    public int quantity;
    public List<ModifierItem> items;

    public Modifier() {

    }

    /**
     * Builds a new list and copies each item, so changing counts on the copy leaves the source
     * untouched. m.items must be non-null or the loop throws.
     */
    public Modifier(Modifier m) {
        id = m.id;
        product_id = m.product_id;
        is_required = m.is_required;
        name = m.name;
        quantity = m.quantity;
        items = new ArrayList<>();
        for (ModifierItem item : m.items)
            items.add(new ModifierItem(item));
    }

    /**
     * items is created first, so the list is never null, even when parsing fails partway.
     */
    public Modifier(JSONObject jsonObject) {
        items = new ArrayList<>();
        try {
            if (jsonObject.has("id"))
                id = jsonObject.getInt("id");
            if (jsonObject.has("product_id"))
                product_id = jsonObject.getInt("product_id");
            // Accepts a JSON boolean or a number: 1 gives true, while 0 or 2 give false.
            if (jsonObject.has("is_required")) {
                if(jsonObject.get("is_required") instanceof Boolean)
                    is_required = jsonObject.getBoolean("is_required");
                else
                    is_required = jsonObject.getInt("is_required") == 1;
            }
            if (jsonObject.has("name"))
                name = jsonObject.getString("name");
            if (jsonObject.has("quantity"))
                quantity = jsonObject.getInt("quantity");

            // Unlike the other keys, items has no has() check. If it is missing, the JSONException
            // is caught and items stays empty while the scalar fields already read are kept. If an
            // entry is not an object, the loop stops there and keeps the items parsed so far.
            JSONArray obj_items = jsonObject.getJSONArray("items");
            for (int i = 0; i < obj_items.length(); i++) {
                JSONObject obj_item = obj_items.getJSONObject(i);
                ModifierItem item = new ModifierItem(obj_item);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
