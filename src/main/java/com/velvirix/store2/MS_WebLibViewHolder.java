/*
 * Holds the views of a web library card: the adapter fills the title, address and description text
 * views from a LibItem and registers the card view for clicks, which it forwards with that LibItem
 * to its listener.
 */
package com.velvirix.store2;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;

public class MS_WebLibViewHolder extends Item_ViewHolder {

    private final CardView cv_main;
    private TextView tv_title;
    private TextView tv_url;
    private TextView tv_desc;

    public MS_WebLibViewHolder(View itemView, OnViewClickListener onViewClickListener) {
        super(itemView, onViewClickListener);
        // The clickable card is looked up by the same id that the adapter's click handler compares
        // against.
        cv_main = (CardView) itemView.findViewById(R.id.weblib_card_view);
        tv_title = (TextView) itemView.findViewById(R.id.wl_cell_Title);
        tv_url =(TextView) itemView.findViewById(R.id.wl_cell_URL);
        tv_desc =(TextView) itemView.findViewById(R.id.wl_cell_desc);
    }

    public CardView getCv_main() {
        return cv_main;
    }

    protected TextView getTv_desc() {
        return tv_desc;
    }

    protected TextView getTv_title() {
        return tv_title;
    }

    protected TextView getTv_url() {
        return tv_url;
    }

}
