/*
 * Shows a mixed RecyclerView list in which web library entries come first and books follow,
 * choosing one of three card layouts per row. deleteItem marks a book for deletion, which keeps it
 * in the list but redraws it as a pending-deletion card. Tapping cancel on that card unmarks the
 * book, while the delete-from-disk button removes it at once. deletePending later drops every book
 * still marked and reports them to the listener in one batch. Card clicks reach the adapter
 * through the view holders and are forwarded to the OnCardActionListener.
 */
package com.velvirix.store2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.store.Item;
import com.velvirix.store.LibItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class LibItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements Item_ViewHolder.OnViewClickListener {

    private Context mContext;
    /**
     * Holds LibItem and Item objects in one list; positions here are the adapter positions used by
     * every notify call.
     */
    private ArrayList<Object> main_list;
    /**
     * Books marked for deletion but still present in main_list; membership alone switches their
     * row to view type 2.
     */
    private HashSet<Item> dismiss_items;
    private OnCardActionListener onCardActionListener;

    public LibItemsAdapter(Context context, ArrayList<Item> items, LibItem[] wlItems, OnCardActionListener listener) {
        mContext = context;
        main_list = new ArrayList<>();
        dismiss_items = new HashSet<>();
        // Web library entries are inserted before the books, so they occupy the top rows;
        // replaceItemsArr keeps this order.
        if (wlItems!=null){
            Collections.addAll(main_list, wlItems);
        }
        main_list.addAll(items);
        onCardActionListener = listener;
    }

    /**
     * Marks the book at index as pending instead of removing it; notifyItemChanged makes the list
     * rebind that row, which getItemViewType now reports as type 2. Out-of-range indices are
     * ignored, and marking the same book twice has no extra effect because it is a set.
     */
    public void deleteItem(int index){
        if (index>=0 && index< main_list.size()) {
            dismiss_items.add((Item) main_list.get(index));
            notifyItemChanged(index);
        }
    }

    /**
     * Removes every marked book, notifying each removal at the position the book had just before
     * it was removed, then hands the whole batch to the listener and empties the set. Returns an
     * empty array when nothing is pending.
     */
    public Item[] deletePending(){
        Item[] result = dismiss_items.toArray(new Item[dismiss_items.size()]);
        for (Item item : result) {
            // The position must be read before the remove call; afterwards the item is no longer
            // found in the list.
            int index =main_list.indexOf(item);
            main_list.remove(item);
            if (index>=0)
                notifyItemRemoved(index);
        }
        if (onCardActionListener!=null)
            onCardActionListener.onPendingDeleted(result);
        dismiss_items.clear();
        return result;
    }

    @Override
    public int getItemCount() {
        return main_list.size();
    }

    // 0 - web library card, 1 - book card, 2 - book pending deletion
    @Override
    public int getItemViewType(int index) {
        // Anything that is not an Item is treated as a web library entry; a book checks the
        // pending set second, so marking it changes only its layout.
        Object object = main_list.get(index);
        if (object instanceof Item) {
            if (dismiss_items.contains(object))
                return 2;
              else
                return 1;
        } else
            return 0;
    }

    /**
     * True while at least one book is marked and waiting for deletePending.
     */
    public boolean hasPendingItems(){
        return dismiss_items.size()>0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try{
            // Each branch casts the holder to the class that onCreateViewHolder creates for the
            // same view type, so the two switches must stay in step.
            switch (getItemViewType(position)) {
                case 0:
                    MS_WebLibViewHolder weblibholder = (MS_WebLibViewHolder) holder;
                    LibItem link_item = (LibItem) main_list.get(position);
                    weblibholder.getTv_title().setText(link_item.getTitle());
                    weblibholder.getTv_url().setText(link_item.getAddress());
                    weblibholder.getTv_desc().setText(link_item.getDesc());
                    break;
                case 1:
                    MS_BookViewHolder bookholder = (MS_BookViewHolder) holder;
                    // A recycled holder may still be loading the previous book's cover; cancelling
                    // first and resetting to the placeholder keeps an old image from appearing on
                    // this row.
                    bookholder.cancelImgLoading();
                    Item item = (Item) main_list.get(position);
                    bookholder.getTv_title().setText(item.getTitle());
                    bookholder.getTv_author().setText(item.getAuthor());
                    bookholder.getTv_format().setText(mContext.getString(R.string.FormatStr, item.getType()));
                    bookholder.getTv_readed().setText(mContext.getString(R.string.Readed_S_Str, item.getReadpercent()));
                    bookholder.getImg_view().setImageResource(R.drawable.noimage);
                    String path = item.getImageStrUri();
                    // The cover is loaded in the background only when the item has a non-empty
                    // image path; otherwise the placeholder stays.
                    if (path!=null && !TextUtils.isEmpty(path)){
                        bookholder.loadImgAsync(mContext, item.getImageStrUri(),item.getId());
                    }
                    int fileType = item.getFileType(mContext);
                    // File type 1 picks the device icon, 2 the content icon and any other value
                    // the local icon; for 2 the first choice here is local and is overridden on
                    // the next line.
                    int rID=(fileType == 1)? R.drawable.ic_src_device : R.drawable.ic_src_local;
                    if (fileType == 2)
                        rID = R.drawable.ic_src_content;
                    bookholder.getSrc_img().setImageResource(rID);
                    break;
                case 2:
                    MS_DeletedBookHolder delholder = (MS_DeletedBookHolder) holder;
                    Item itemML = (Item) main_list.get(position);
                    // The delete-from-disk button is hidden for file type 2 and shown for every
                    // other type.
                    boolean vis = itemML.getFileType(mContext)!= 2;
                    delholder.getTv_delFromDisk().setVisibility(vis?View.VISIBLE:View.GONE);
                    break;
            }
        } catch (Exception e){}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_store_weblib_cardview, parent, false);
                // Every holder gets this adapter as its click listener; book and web library cards
                // register the whole card, while a pending card registers its cancel and
                // delete-from-disk buttons instead.
                MS_WebLibViewHolder wl_holder = new MS_WebLibViewHolder(v,this);
                wl_holder.enableOnClickListeners(wl_holder.getCv_main());
                return wl_holder;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_store_book_cardview, parent, false);
                MS_BookViewHolder book_holder = new MS_BookViewHolder(v, this);
                book_holder.enableOnClickListeners(book_holder.getMain_cv());
                return book_holder;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_store_deleted_book_cardview, parent, false);
                MS_DeletedBookHolder del_holder= new MS_DeletedBookHolder(v,this);
                del_holder.enableOnClickListeners(del_holder.getTv_cancel(),del_holder.getTv_delFromDisk());
                return del_holder;

        }
        return null;
    }

    @Override
    public void onViewClicked(View v, int index) {
        int id = v.getId();
        // A position of -1 is ignored before any list access.
        if (index==-1) return;
        // Cancel works even without a listener: the book leaves the pending set and its row is
        // rebound as a normal book card.
        if (id==R.id.tv_cancel){
            dismiss_items.remove(main_list.get(index));
            notifyItemChanged(index);
        } else
        if (onCardActionListener!=null){
            if (id==R.id.tv_delfromdisk){
                Item item =(Item)main_list.get(index);
                // The listener receives the book before it is taken out of the pending set and the
                // list, so a later deletePending will not report it again.
                onCardActionListener.onBookDelFromDiskClicked(item);
                dismiss_items.remove(item);
                main_list.remove(item);
                notifyItemRemoved(index);
            } else
            if (id==R.id.book_cardview){
                onCardActionListener.onBookCardClicked((Item)main_list.get(index));
            } else
            if (id==R.id.weblib_card_view){
                onCardActionListener.onWebLibCardClicked((LibItem)main_list.get(index));
            }
        }
    }

    /**
     * Replaces only the book entries: the backward loop removes Items without shifting indices
     * still to be visited, leaving web library entries at the front. For example [L, A, B] becomes
     * [L] after i=2 and i=1 remove B and A, then the new books are appended and every row is
     * rebound.
     */
    public void replaceItemsArr(ArrayList<Item> items){
        for (int i=main_list.size()-1;i>=0;--i)
            if (main_list.get(i) instanceof Item)
                main_list.remove(i);
        main_list.addAll(items);
        notifyDataSetChanged();
    }

    public interface OnCardActionListener{
        void onPendingDeleted(Item[] itemsForDel);
        void onBookDelFromDiskClicked(Item item);
        void onBookCardClicked(Item item);
        void onWebLibCardClicked(LibItem link_item);
    }
}
