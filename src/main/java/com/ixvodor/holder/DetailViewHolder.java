/*
 * Holds the view references for one detailed list row so an adapter can rebind them without
 * looking them up again, and forwards clicks to a shared OnViewActionListener. The constructor
 * resolves every reference once from the inflated item view. The adapter then fills the public
 * fields and assigns listener.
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

public class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView nameText;
    public TextView quantityText;
    public TextView dateText;
    public TextView placeText;
    public TextView stateText;
    public TextView editButton;
    public TextView cancelButton;
    public TextView followButton;
    public ImageView icon;
    public ImageView icon2;
    public ImageView imageView;
    public ImageView stateIcon;
    public LinearLayout expandLayout;
    public LinearLayout clickLayout;
    public CardView rootCard;

    public OnViewActionListener listener;

    /**
     * findViewById returns null for any id missing from the inflated layout, so this holder
     * expects a layout containing all fifteen ids.
     */
    public DetailViewHolder(View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.tv_nom);
        icon = itemView.findViewById(R.id.iv_icon);
        icon2 = itemView.findViewById(R.id.iv_icon2);
        clickLayout = itemView.findViewById(R.id.llay_click);
        expandLayout = itemView.findViewById(R.id.llay_expand);
        rootCard = itemView.findViewById(R.id.cv_root);
        quantityText = itemView.findViewById(R.id.tv_quantite);
        dateText = itemView.findViewById(R.id.tv_date);
        placeText = itemView.findViewById(R.id.tv_lieux);
        stateText = itemView.findViewById(R.id.tv_etat);
        editButton = itemView.findViewById(R.id.tv_modifier);
        cancelButton = itemView.findViewById(R.id.tv_annuler);
        imageView = itemView.findViewById(R.id.iv_image);
        followButton = itemView.findViewById(R.id.tv_suivre);
        stateIcon = itemView.findViewById(R.id.iv_etat);
    }

    @Override
    public void onClick(View view) {
        // listener must be assigned before a click arrives. The position passed is
        // RecyclerView.NO_POSITION (-1) while the row is being removed or its position is not yet
        // laid out.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
