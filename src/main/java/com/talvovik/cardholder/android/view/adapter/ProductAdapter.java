/*
 * Renders one row per Product, made of a thumbnail, the name, the price and a count badge. A
 * product with a thumbnail URL gets its image loaded by Glide. Otherwise it gets a colored tile
 * with a short text label, chosen from the product's color index and name. The badge is the sum of
 * cart quantities found in three cart lists (token, promo and balance), each matched to the
 * product by uid and price. Because the lists are held by reference and scanned on every bind, the
 * badge reflects the carts as they are when a row is drawn.
 */
package com.talvovik.cardholder.android.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.Constant;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.model.Cart;
import com.talvovik.cardholder.android.model.Product;
import com.talvovik.cardholder.android.model.Token;

import java.util.List;
import java.util.Map;

public class ProductAdapter extends BaseAdapter {
    public static final String TAG = "ProductAdapter";
    private List<Product> arrProducts;
    /**
     * The three cart lists are scanned on every bind, so none of them may be null; an empty list
     * simply adds nothing to the badge.
     */
    private List<Cart> arrTokenCarts, arrPromoCarts, arrBalanceCarts;
    private Context context;
    private Map<Integer, Token> mapTokens;

    public ProductAdapter(Context context, List<Product> arrProducts, List<Cart> arrTokenCarts, List<Cart> arrPromoCarts, List<Cart> arrBalanceCarts) {
        this.context = context;
        this.arrProducts = arrProducts;
        this.arrTokenCarts = arrTokenCarts;
        this.arrPromoCarts = arrPromoCarts;
        this.arrBalanceCarts = arrBalanceCarts;
    }

    @Override
    public int getCount() {
        return arrProducts.size();
    }

    @Override
    public Product getItem(int position) {
        return arrProducts.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_product, null);

            holder = null;
        }

        // A new holder is built both for a freshly inflated view and for a recycled view whose tag
        // is null, so the code below never sees a null holder.
        if (holder == null) {
            holder = new ViewHolder();

            // type is always set to 1 here, so the type-1 block runs for every row.
            holder.type = 1;
            holder.imgThumb = convertView.findViewById(R.id.img_productitem_thumb);
            holder.txtName = convertView.findViewById(R.id.txt_productitem_name);
            holder.txtThumbText = convertView.findViewById(R.id.txt_productitem_thumbtext);
            holder.txtNotify = convertView.findViewById(R.id.txt_productitem_notify);
            holder.txtPrice = convertView.findViewById(R.id.txt_productitem_price);
        }

        // Type 1
        if (holder.type == 1) {
            Product item = arrProducts.get(position);

            int color = item.getColor();
            String url = item.thumbnail_ref;

            if (!StringHelper.isEmpty(url)) {
                // Clearing the background removes a tile color a recycled row may still carry from
                // an earlier product drawn without an image.
                holder.imgThumb.setBackgroundColor(Color.TRANSPARENT);

                Glide.with(context).load(url).fitCenter().into(holder.imgThumb);

                // Clearing the label keeps a recycled row's tile text from overlaying the loaded
                // image.
                holder.txtThumbText.setText("");
            } else {
                // This cancels a load a recycled row may still wait on and clears an image it may
                // still show from an earlier product.
                Glide.with(context).clear(holder.imgThumb);
                holder.imgThumb.setImageDrawable(null);

                // The product color is 1-based: color 3 reads color_array[2], and 0 or a negative
                // value is clamped to index 0. There is no upper clamp, so a color past the array
                // length throws.
                int tileColor = context.getResources().getColor(Constant.color_array[Math.max(0, color - 1)]);
                holder.imgThumb.setBackgroundColor(tileColor);

                // alt_name wins when present; otherwise the label is the first two characters of
                // the name, e.g. "Coffee" gives "Co", and a name of two characters or fewer is
                // shown whole.
                if (StringHelper.isEmpty(item.alt_name)) {
                    if (item.name.length() > 2) {
                        holder.txtThumbText.setText(item.name.substring(0, 2));
                    } else {
                        holder.txtThumbText.setText(item.name);
                    }
                } else {
                    holder.txtThumbText.setText(item.alt_name);
                }

                // Black text is used when the tile equals Color.WHITE or the app's own white; any
                // other tile color gets white text.
                if (tileColor == Color.WHITE)
                    holder.txtThumbText.setTextColor(context.getResources().getColor(R.color.black));
                else if (tileColor == context.getResources().getColor(R.color.white))
                    holder.txtThumbText.setTextColor(context.getResources().getColor(R.color.black));
                else
                    holder.txtThumbText.setTextColor(context.getResources().getColor(R.color.white));
            }

            holder.txtName.setText(item.name);
            holder.txtPrice.setText(StringHelper.getCurrencySmall(item.getPrice()));

            holder.txtNotify.setVisibility(View.GONE);
            // The badge adds up the first matching cart from each list. For example, token
            // quantity 2 plus promo quantity 1 and no balance match shows 3.
            int quantity = 0;
            // A cart matches when its product uid contains this product's uid and its price is
            // equal. Each loop stops at its first match, so a second matching cart in the same
            // list is not counted.
            for (int k = 0; k < arrTokenCarts.size(); k++) {
                Cart cart = arrTokenCarts.get(k);
                if (cart.product.uid.contains(item.uid) && cart.product.getPrice() == item.getPrice()) {
                    // Plain assignment is used because quantity is still 0 here; the two later
                    // lists add to it.
                    quantity = cart.quantity;
                    break;
                }
            }

            for (int k = 0; k < arrPromoCarts.size(); k++) {
                Cart cart = arrPromoCarts.get(k);
                if (cart.product.uid.contains(item.uid) && cart.product.getPrice() == item.getPrice()) {
                    quantity += cart.quantity;
                    break;
                }
            }

            for (int k = 0; k < arrBalanceCarts.size(); k++) {
                Cart cart = arrBalanceCarts.get(k);
                if (cart.product.uid.contains(item.uid) && cart.product.getPrice() == item.getPrice()) {
                    quantity += cart.quantity;
                    break;
                }
            }
            // The badge is shown only for a positive total; a text of "0" is still set, but stays
            // hidden.
            holder.txtNotify.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
            holder.txtNotify.setText("" + quantity);
        }

        convertView.setTag(holder);

        return convertView;
    }

    public class ViewHolder {
        int type;
        View view;
        ImageView imgThumb;
        TextView txtName;
        TextView txtThumbText;
        TextView txtNotify;
        TextView txtPrice;
    }
}
