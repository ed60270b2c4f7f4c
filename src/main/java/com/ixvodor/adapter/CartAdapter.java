/*
 * Lists cart rows in a RecyclerView. It inflates one row layout per item and takes the row count
 * from the given list. Filling each row is left to a subclass through bindItem, which receives a
 * holder whose views are already looked up.
 */
package com.ixvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.R;
import com.ixvodor.model.Panier;

import java.util.List;

public abstract class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

    private Context context;
    private List<Panier> items;

    public CartAdapter(Context context, List<Panier> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ligne_panier, parent, false);
        return new CartViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // The count follows the list passed in, so an empty list shows no rows, and later changes
        // to that list only appear after the adapter is notified.
        return items.size();
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Called on every bind with the adapter position; the subclass must read its own data for that
     * position and fill the holder's public views, since this adapter writes nothing into them.
     */
    public abstract void bindItem(CartViewHolder holder, int position);

    public class CartViewHolder extends RecyclerView.ViewHolder {

        public TextView priceText;
        public ImageView productImage;
        public ImageView detailImage;
        public ImageView minusImage;
        public ImageView plusImage;
        public TextView quantityText;

        /**
         * Each view is found once when the row is created so binding can reuse the fields; an id
         * absent from the layout leaves its field null.
         */
        public CartViewHolder(View itemView) {
            super(itemView);
            priceText = itemView.findViewById(R.id.tv_prix);
            productImage = itemView.findViewById(R.id.iv_image);
            minusImage = itemView.findViewById(R.id.iv_mois);
            plusImage = itemView.findViewById(R.id.iv_plus);
            quantityText = itemView.findViewById(R.id.tv_quantite);
            CardView cardView = itemView.findViewById(R.id.cv_click);
            detailImage = itemView.findViewById(R.id.iv_detail);
        }
    }
}
