/*
 * Caches a title, two texts, two icons, an expandable area and the root card for one row, and
 * forwards clicks to a shared OnViewActionListener. The constructor resolves all eight references
 * once, and the adapter fills them and sets listener.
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

public class TextIconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView titleText;
    public TextView text1;
    public TextView text2;
    public ImageView iconView;
    public ImageView icon3View;
    public LinearLayout clickLayout;
    public LinearLayout expandLayout;
    public CardView rootCard;

    public OnViewActionListener listener;

    public TextIconViewHolder(View itemView) {
        super(itemView);

        text1 = itemView.findViewById(R.id.tv_text1);
        text2 = itemView.findViewById(R.id.tv_text2);
        titleText = itemView.findViewById(R.id.tv_title);
        clickLayout = itemView.findViewById(R.id.llay_click);
        expandLayout = itemView.findViewById(R.id.llay_expand);
        rootCard = itemView.findViewById(R.id.cv_root);
        iconView = itemView.findViewById(R.id.iv_icon);
        icon3View = itemView.findViewById(R.id.iv_icon3);
    }

    @Override
    public void onClick(View view) {
        // Passes the clicked view, the current adapter position (-1 while the row is being
        // removed) and false. listener must be non-null.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
