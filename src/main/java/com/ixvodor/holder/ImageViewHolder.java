/*
 * Caches the text, image and card views of one image row and relays clicks to an assigned
 * OnViewActionListener, passing the adapter position and false.
 */
package com.ixvodor.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.OnViewActionListener;
import com.ixvodor.R;

public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView text1;
    public TextView text2;
    public ImageView imageView;
    public CardView cardClick;

    public OnViewActionListener listener;

    public ImageViewHolder(View itemView) {
        super(itemView);

        text1 = itemView.findViewById(R.id.tv_text1);
        text2 = itemView.findViewById(R.id.tv_text2);
        imageView = itemView.findViewById(R.id.iv_image);
        cardClick = itemView.findViewById(R.id.cv_click);
    }

    @Override
    public void onClick(View view) {
        // Needs listener set beforehand. A row that is being removed reports position -1.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
