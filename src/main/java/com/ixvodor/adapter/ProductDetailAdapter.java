/*
 * Shows a list of strings as product detail rows. It inflates one row layout per item, holding a
 * label and a card, and passes each bind on to bindItem.
 */
package com.ixvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.R;

import java.util.List;

public abstract class ProductDetailAdapter extends RecyclerView.Adapter<ProductDetailAdapter.ProductDetailViewHolder> {

    private Context context;
    private List<String> items;

    public ProductDetailAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ProductDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ligne_produit_detail, parent, false);
        return new ProductDetailAdapter.ProductDetailViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // One row per string in the given list; an empty list shows no rows.
        return items.size();
    }

    @Override
    public void onBindViewHolder(ProductDetailViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Does nothing by default, so unless a subclass overrides it the rows stay as inflated and
     * show no text from the list.
     */
    public void bindItem(ProductDetailViewHolder holder, int position) {
    }

    public class ProductDetailViewHolder extends RecyclerView.ViewHolder {

        public CardView card;
        public TextView label;

        /**
         * The label and card are found once per row so bindItem can set text and clicks without
         * repeating the lookups.
         */
        public ProductDetailViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_text);
            card = itemView.findViewById(R.id.cv_click);
        }
    }
}
