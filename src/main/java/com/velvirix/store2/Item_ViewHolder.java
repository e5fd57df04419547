package com.velvirix.store2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base holder of the library cards. Clicks on the views passed to enableOnClickListeners reach
 * the listener together with the holder's adapter position (-1 when it has none).
 */
public class Item_ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnViewClickListener {
        void onViewClicked(View v, int index);
    }

    private final OnViewClickListener mOnViewClickListener;

    public Item_ViewHolder(View itemView, OnViewClickListener onViewClickListener) {
        super(itemView);
        mOnViewClickListener = onViewClickListener;
    }

    public void enableOnClickListeners(View... views) {
        for (View view : views)
            view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mOnViewClickListener != null)
            mOnViewClickListener.onViewClicked(v, getAdapterPosition());
    }
}
