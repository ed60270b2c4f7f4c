/*
 * Caches the four texts, image, count badge and click area of one promotion row for rebinding, and
 * hands clicks to an assigned OnViewActionListener. The adapter sets listener after construction.
 */
package com.ixvodor.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvodor.OnViewActionListener;
import com.ixvodor.R;

public class PromoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView promoCountText;
    public RelativeLayout promoIconLayout;
    public LinearLayout clickLayout;

    public ImageView imageView;

    public OnViewActionListener listener;

    public PromoViewHolder(View itemView) {
        super(itemView);

        text1 = itemView.findViewById(R.id.tv_text1);
        text2 = itemView.findViewById(R.id.tv_text2);
        text3 = itemView.findViewById(R.id.tv_text3);
        text4 = itemView.findViewById(R.id.tv_text4);
        imageView = itemView.findViewById(R.id.iv_image);
        clickLayout = itemView.findViewById(R.id.llay_click);
        promoIconLayout = itemView.findViewById(R.id.rl_promo_icon);
        promoCountText = itemView.findViewById(R.id.tv_promo_count);
    }

    @Override
    public void onClick(View view) {
        // A click before listener is assigned throws a NullPointerException. During removal the
        // position is -1.
        listener.onViewAction(view, getAdapterPosition(), false);
    }
}
