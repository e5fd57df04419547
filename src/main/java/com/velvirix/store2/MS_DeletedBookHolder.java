/*
 * Holds the two buttons of a pending-deletion book card; the adapter registers both for clicks and
 * toggles the delete-from-disk button's visibility per book.
 */
package com.velvirix.store2;

import android.view.View;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;

public class MS_DeletedBookHolder extends Item_ViewHolder {

    private final TextView tv_cancel;
    private final TextView tv_delFromDisk;

    public MS_DeletedBookHolder(View itemView, OnViewClickListener onViewClickListener) {
        super(itemView, onViewClickListener);
        tv_cancel = (TextView) itemView.findViewById(R.id.tv_cancel);
        tv_delFromDisk = (TextView) itemView.findViewById(R.id.tv_delfromdisk);
    }

    public TextView getTv_cancel(){
        return tv_cancel;
    }

    public TextView getTv_delFromDisk(){
        return tv_delFromDisk;
    }
}
