/*
 * Holds one sellable item as a serializable record of public fields. A few getters turn its coded
 * fields into values for display and pricing. status, delivery_method and unit hold the small
 * integer codes declared at the top of the class. Prices are whole long amounts: getPrice and
 * getRealPrice apply the percentage discount, while getOperatorFee works from the undiscounted
 * price field. getColor and the two Integer setters map out-of-range or null input to 0, and the
 * copy constructor copies every field one by one.
 */
package com.talvovik.cardholder.android.model;

import com.talvovik.cardholder.android.common.Constant;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {
    /**
     * Codes stored in status; getStatusString turns each of them into a label.
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_INACTIVE = 2;
    public static final int STATUS_SOLD_OUT = 3;
    public static final int STATUS_PENDING = 4;
    public static final int STATUS_REJECTED = 5;


    /**
     * Codes for delivery_method; no code in this class reads them.
     */
    public static final int DELIVERY_METHOD_NEARBY_DELIVERY = 1;
    public static final int DELIVERY_METHOD_PICK_UP = 2;
    public static final int DELIVERY_METHOD_BOTH = 3;

    /**
     * Codes for unit, which getUnit maps to text suffixes.
     */
    public static final int UNIT_NONE = 1;
    public static final int UNIT_KG = 2;
    public static final int UNIT_LITRE = 3;

    public String uid;
    public int event_id;
    public int category_id;
    public String category_uid;
    public String name;
    public long price;
    public int unit;
    public double predefined_amount;
    public String description_en;
    public String description_es;
    public int color;
    public boolean tax_exempt;
    public int priority;
    public int delivery_method;
    public String thumbnail_ref;
    public int status;
    public String rejected_reason;
    public String created_time;
    public String updated_time;
    public long promo_price;
    public int discount;

    public String discounts_by_color;
    public int vendor_id;
    public String vendor_name;
    public String sku;
    public int stock;
    public double operator_fee;
    public boolean age_limit;
    public boolean promotional;
    public boolean invoiceable;
    public boolean expressable;
    public boolean dispatchable;
    public int express_discount;
    public boolean token;
    public int token_number;
    public int mixer_token_number;
    public int mixer_token_count;
    public String description;
    public String modifier_details;
    public String alt_name;

    /**
     * After the copy constructor runs, this field refers to the same List object in both products.
     */
    public List<Modifier> modifiers;
    public int id;
    public boolean is_autopay;
    public int access_color;

    public int getDiscount() {
        return discount;
    }

    /**
     * Any code outside the five constants, including the default 0, also yields "Active".
     */
    public String getStatusString() {
        switch (status) {
            case STATUS_ACTIVE:
                return "Active";

            case STATUS_INACTIVE:
                return "Inactive";

            case STATUS_SOLD_OUT:
                return "Sold out";

            case STATUS_PENDING:
                return "Pending";

            case STATUS_REJECTED:
                return "Rejected";

            default:
                return "Active";
        }
    }

    /**
     * The fee is a percentage of the raw price field, not the discounted one, and the cast drops
     * the fraction: price 1000 with operator_fee 2.5 gives 25, and price 999 with 2.5 gives 24.
     */
    public long getOperatorFee() {
        return (long) (price * operator_fee / 100);
    }

    /**
     * Integer arithmetic truncates: price 999 with discount 15 gives 999 * 85 = 84915, and 84915 /
     * 100 = 849. A discount of 100 gives 0.
     */
    public long getRealPrice() {
        return price * (100 - getDiscount()) / 100;
    }

    /**
     * Returns the discounted amount, so a caller reading price through this getter does not see
     * the raw field value.
     */
    public long getPrice() {
        return getRealPrice();
    }

    /**
     * An index outside Constant.color_array is reset to 0 and the reset is stored, so a read can
     * change the field. For example, color 7 with a five-entry array becomes 0.
     */
    public int getColor() {
        if (color >= Constant.color_array.length || color < 0)
            color = 0;

        return color;

    }

    /**
     * A null color stores 0 instead of failing when the Integer is unboxed.
     */
    public void setColor(Integer color) {
        int result;
        if (color == null)
            result = 0;
        else
            result = color;

        this.color = result;

    }

    /**
     * Each suffix starts with a space so it can follow a number directly; an unknown code gives an
     * empty string.
     */
    public String getUnit() {
        switch (unit) {
            case UNIT_NONE:
                return " Pcs";
            case UNIT_KG:
                return " Kg";
            case UNIT_LITRE:
                return " l";
        }

        return "";
    }

    public Product() {
    }

    /**
     * Strings are immutable, but modifiers becomes the same List object in both products, so
     * changing the list through one product changes it for both.
     */
    public Product(Product product) {
        uid = product.uid;
        event_id = product.event_id;
        category_id = product.category_id;
        category_uid = product.category_uid;
        name = product.name;
        price = product.price;
        unit = product.unit;
        predefined_amount = product.predefined_amount;
        description_en = product.description_en;
        description_es = product.description_es;
        color = product.color;
        tax_exempt = product.tax_exempt;
        priority = product.priority;
        delivery_method = product.delivery_method;
        thumbnail_ref = product.thumbnail_ref;
        status = product.status;
        rejected_reason = product.rejected_reason;
        created_time = product.created_time;
        updated_time = product.updated_time;
        promo_price = product.promo_price;
        discount = product.discount;

        discounts_by_color = product.discounts_by_color;
        vendor_id = product.vendor_id;
        vendor_name = product.vendor_name;
        sku = product.sku;
        stock = product.stock;
        operator_fee = product.operator_fee;
        age_limit = product.age_limit;
        promotional = product.promotional;
        invoiceable = product.invoiceable;
        expressable = product.expressable;
        dispatchable = product.dispatchable;
        express_discount = product.express_discount;
        token = product.token;
        token_number = product.token_number;
        mixer_token_number = product.mixer_token_number;
        mixer_token_count = product.mixer_token_count;
        description = product.description;
        modifier_details = product.modifier_details;
        alt_name = product.alt_name;
        modifiers = product.modifiers;
        id = product.id;

        is_autopay = product.is_autopay;
        access_color = product.access_color;
    }

    /**
     * Like setColor, this stores 0 when the argument is null.
     */
    public void setPriority(Integer priority) {
        int result;
        if (priority == null)
            result = 0;
        else result = priority;

        this.priority = result;

    }

}
