/*
 * Cart line for one Product and a quantity, tagged with the product's vendor. It can gather child
 * Cart entries as modifiers, adding up their extra prices.
 */
package com.talvovik.cardholder.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Cart implements Serializable {

    public Product product;

    public int vendorId;
    public int quantity;

    public long extra_price;
    public List<Modifier> modifiers;
    public List<Cart> modifierCarts;

    /**
     * The product must not be null, because its vendor_id is read right away.
     */
    public Cart(Product product, int quantity) {
        this.product = product;
        this.vendorId = product.vendor_id;
        this.quantity = quantity;
    }

    public void plusOne() {
        quantity++;
    }

    public void minusOne() {
        quantity--;
    }

    public boolean isEmpty() {
        return quantity == 0 ? true : false;
    }

    /**
     * A null cart is ignored. The list is created on first use. Each added child adds its
     * extra_price to this line's total and raises the quantity by one.
     */
    public void addModifierCart(Cart cart) {
        if (cart == null) return;
        if (modifierCarts == null)
            modifierCarts = new ArrayList<>();
        modifierCarts.add(cart);
        extra_price += cart.extra_price;
        plusOne();
    }
}
