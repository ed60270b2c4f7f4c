/*
 * Holds the many views of one order row, including several LinearLayouts that an adapter can show
 * or hide, and forwards clicks to a shared OnViewActionListener. All references are resolved once
 * in the constructor, and the adapter then binds data into the public fields. Each click reports
 * the clicked view, the row's adapter position and a fixed false flag.
 */
package com.ixvodor.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.OnViewActionListener;
import com.ixvodor.R;

public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView nomText;
    public TextView textText;
    public TextView quantityText;
    public TextView stateText;
    public TextView commercialText;
    public TextView commercialNumberText;
    public TextView commissionText;
    public TextView dateText;
    public TextView clientText;
    public ImageView iconView;
    public ImageView stateIcon;
    public LinearLayout clickLayout;
    public LinearLayout expandLayout;
    public LinearLayout expandLayout2;
    public LinearLayout optionLayout;
    public LinearLayout optionLayout2;
    public LinearLayout commercialLayout;
    public LinearLayout commissionLayout;
    public LinearLayout paymentLayout;
    public CardView rootCard;

    public OnViewActionListener listener;

    /**
     * Lookups run once per holder, not per bind. Any id absent from the inflated layout leaves its
     * field null, and a later bind that touches that field would throw.
     */
    public OrderViewHolder(View itemView) {
        super(itemView);

        clientText = itemView.findViewById(R.id.tv_client);
        quantityText = itemView.findViewById(R.id.tv_quantite);
        stateText = itemView.findViewById(R.id.tv_etat);
        commercialText = itemView.findViewById(R.id.tv_commercial);
        commercialNumberText = itemView.findViewById(R.id.tv_commercial_number);
        commissionText = itemView.findViewById(R.id.tv_commission);
        dateText = itemView.findViewById(R.id.tv_date);
        iconView = itemView.findViewById(R.id.iv_icon);
        rootCard = itemView.findViewById(R.id.cv_root);
        expandLayout = itemView.findViewById(R.id.llay_expand);
        clickLayout = itemView.findViewById(R.id.llay_click);
        nomText = itemView.findViewById(R.id.tv_nom);
        optionLayout = itemView.findViewById(R.id.llay_option);
        optionLayout2 = itemView.findViewById(R.id.llay_option2);
        paymentLayout = itemView.findViewById(R.id.llay_payement);
        commissionLayout = itemView.findViewById(R.id.llay_commission);
        expandLayout2 = itemView.findViewById(R.id.llay_expand2);
        textText = itemView.findViewById(R.id.tv_text);
        commercialLayout = itemView.findViewById(R.id.llay_commercial);
        stateIcon = itemView.findViewById(R.id.iv_etat);
    }

    @Override
    public void onClick(View view) {
        // listener must be non-null when this runs. getAdapterPosition yields -1 if the row was
        // removed or its layout is still pending, and the listener gets that value as is.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
