/*
 * Binds a book card's views and manages one background cover load per holder. The adapter calls
 * cancelImgLoading before reusing the holder and loadImgAsync when the book has an image path, so
 * only the latest load is kept in mAsyncLoader.
 */
package com.velvirix.store2;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.util.AsyncSetImage;

public class MS_BookViewHolder extends Item_ViewHolder {

    private CardView main_cv;
    private ImageView img_view;
    private TextView tv_title;
    private TextView tv_author;
    private TextView tv_format;
    private TextView tv_readed;
    
    private final ImageView src_img;
    /**
     * The load started by loadImgAsync; null until a load is started and again after
     * cancelImgLoading.
     */
    private AsyncSetImage mAsyncLoader;

    MS_BookViewHolder(View itemView, OnViewClickListener onViewClickListener) {
        super(itemView, onViewClickListener);
        main_cv = (CardView) itemView.findViewById(R.id.book_cardview);
        img_view = (ImageView) itemView.findViewById(R.id.imageitemtech);
        tv_title = (TextView) itemView.findViewById(R.id.item_title);
        tv_author = (TextView) itemView.findViewById(R.id.item_author);
        tv_readed = (TextView) itemView.findViewById(R.id.item_readed);
        tv_format = (TextView) itemView.findViewById(R.id.item_format);
        src_img = (ImageView) itemView.findViewById(R.id.iv_src_icon);
    }

    void cancelImgLoading(){
        if (mAsyncLoader!=null) {
            // Passing true allows the running thread to be interrupted; clearing the field makes
            // repeated calls do nothing.
            mAsyncLoader.cancel(true);
            mAsyncLoader = null;
        }
    }

    ImageView getImg_view() {
        return img_view;
    }

    CardView getMain_cv() {
        return main_cv;
    }

    public ImageView getSrc_img(){
        return src_img;
    }

    TextView getTv_author() {
        return tv_author;
    }

    TextView getTv_format() {
        return tv_format;
    }

    TextView getTv_readed() {
        return tv_readed;
    }

    TextView getTv_title() {
        return tv_title;
    }

    void loadImgAsync(Context context, String path, String id){
        // Any earlier load is cancelled so it cannot overwrite the image with another book's
        // cover.
        if (mAsyncLoader!=null)
            mAsyncLoader.cancel(true);
        mAsyncLoader = new AsyncSetImage(context,img_view);
            // The thread pool executor lets covers for several holders load in parallel instead of
            // queuing on AsyncTask's default serial executor.
            mAsyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }
}
