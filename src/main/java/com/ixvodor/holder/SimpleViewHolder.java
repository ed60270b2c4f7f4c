/*
 * Holds the name text and clickable card of a one-line row and forwards clicks, with the adapter
 * position, to an assigned listener.
 */
package com.ixvodor.holder;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.OnViewActionListener;
import com.ixvodor.R;

public class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView nameText;
    public CardView clickCard;
    public OnViewActionListener listener;

    public SimpleViewHolder(View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.tv_nom);
        clickCard = itemView.findViewById(R.id.cv_click);
    }

    @Override
    public void onClick(View view) {
        // listener must be set first. The position is -1 during removal.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
