/*
 * Keeps the name text and selection layouts of one selectable row, and reports clicks with the
 * row's adapter position to an assigned OnViewActionListener.
 */
package com.ixvodor.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.OnViewActionListener;
import com.ixvodor.R;

public class SelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView nameText;
    public LinearLayout selectLayout;
    public LinearLayout selectLayout2;
    public LinearLayout clickLayout;

    public OnViewActionListener listener;

    public SelectViewHolder(View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.tv_nom);
        selectLayout = itemView.findViewById(R.id.llay_select);
        selectLayout2 = itemView.findViewById(R.id.llay_select2);
        clickLayout = itemView.findViewById(R.id.llay_click);
    }

    @Override
    public void onClick(View view) {
        // Requires listener to be set. The third argument is always false.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
