/*
 * Supplies an action-bar view made of a main icon and a drop-down arrow that opens a popup menu.
 * setActions must run before onCreateActionView, because getActionBarView reads the menu id and
 * preference name only on its first call. Picking a popup item stores its id under the given
 * preference name, shows that item's icon on the main icon and forwards the item to the listener.
 * Clicking the main icon runs the same path again for the current item.
 */
package com.velvirix.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.miverix.util.MenuUtil;
import com.lanvobex.sbreader_noad.R;

public class MultiActionProvider extends ActionProvider
		implements View.OnClickListener, View.OnTouchListener, PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Key in the preferences file named by mPropName that holds the id of the last chosen menu
	 * item.
	 */
	public static final String LAST_CHOISE = "LastChoise";
	private final Context mContext;
	private View mView;

	private PopupMenu mPopMenu;
	private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener;
	private PopupMenu.OnDismissListener mOnDismissListener;
	private MenuItem mDefaultActionItem;
	private ImageView mDefaultIcon;
	private int mMenuId;
	private String mPropName;

	
	public MultiActionProvider(Context context) {
		super(context);
		this.mContext = context;
	}

	private View getActionBarView() {
		// The view, popup and default item are built once; later calls return the same view and
		// ignore any later setActions values.
		if (mView == null) {
			
			// Inflate the menu sub actionItem
			mView = LayoutInflater.from(mContext).inflate(R.layout.multi_action_icon, null, false);
			// set default icon
			mDefaultIcon = (ImageView) mView.findViewById(R.id.imageView_sign);
			// The click listener runs the default action. The touch listener only changes the
			// background and returns false, so the click still arrives.
			mDefaultIcon.setOnClickListener(this);
			mDefaultIcon.setOnTouchListener(this);

			// Drop down icon
			View drop = mView.findViewById(R.id.imageView_more);
			// Set size for sub view
			setSize(mView, mDefaultIcon, drop);
			
			// Initialize PopAction
			mPopMenu = new PopupMenu(mContext, mView);

			// show icons in menu
			MenuUtil.enableIcons(mPopMenu);
			// Uses the menu resource id given to setActions.
			mPopMenu.getMenuInflater().inflate(mMenuId, mPopMenu.getMenu());
			
			// A stored id is tried first; when it is not found in this menu (for example 0, when
			// nothing is saved yet), the first item becomes the default.
			int lastChoise = getLastChoise();
			mDefaultActionItem = mPopMenu.getMenu().findItem(lastChoise);
			if (mDefaultActionItem == null) {
				mDefaultActionItem = mPopMenu.getMenu().getItem(0);
			}
			mDefaultIcon.setImageDrawable(mDefaultActionItem.getIcon());

			// Set presence of drop icon due to menu items count
			if (mPopMenu.getMenu().size() > 1) {
				// With a single item the arrow is hidden and the popup listeners are not set, so
				// only the main icon acts.
				mPopMenu.setOnMenuItemClickListener(this);
				mPopMenu.setOnDismissListener(this);
				drop.setOnClickListener(this);
			} else {
				drop.setVisibility(View.GONE);
			}
		}
		return mView;
	}

	private int getLastChoise() {
		// Each propName keeps its own choice.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(mPropName, Context.MODE_PRIVATE);
		// Returns 0 when no choice has been saved.
		return sharedPreferences.getInt(LAST_CHOISE, 0);
	}

	private void saveLastChoise(int lastChoise) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(mPropName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(LAST_CHOISE, lastChoise);
		// apply writes in the background, so a read soon after may still see the old value.
		edit.apply();
	}

	/**
	 * Set sizes for all sub views adjusting to environment dimension for
	 * actionBar height
	 * 
	 * @param host container view
	 * @param main default action icon
	 * @param drop drop down icon
	 */

	private void setSize(View host, View main, View drop) {
		final TypedArray actionbarSizeTypedArray = mContext.obtainStyledAttributes(new int[] { com.miverix.crash.R.attr.actionBarSize });
		// Falls back to 48 pixels if the attribute is missing. For h = 48: host 40, main icon 36
		// with 5 margins, drop icon 16.
		float h = actionbarSizeTypedArray.getDimension(0, 48);
		actionbarSizeTypedArray.recycle();

		// Set host view size
		int hostSize = Math.round(h*0.83f);
		host.setLayoutParams(new ViewGroup.LayoutParams(hostSize, hostSize));

		// Set main icon size
		int mainSize = Math.round(h*0.75f);
		int mainPadding = Math.round(h*0.1f);
		// The casts require both icons to sit in a RelativeLayout in multi_action_icon.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.getLayoutParams();
		params.height = mainSize;
		params.width = mainSize;
		params.setMargins(mainPadding, mainPadding, mainPadding, mainPadding);

		// Set drop icon size
		int dropSize = Math.round(h*0.33333f);
		RelativeLayout.LayoutParams dropParams = (RelativeLayout.LayoutParams) drop.getLayoutParams();
		dropParams.height = dropSize;
		dropParams.width = dropSize;
	}

	@Override
	public void onClick(View v) {
		// Any other view that reaches this method opens the popup.
		if (v.getId() == R.id.imageView_sign) {
			// Without a listener, clicking the main icon does nothing and saves nothing.
			if (mOnMenuItemClickListener != null && mDefaultActionItem != null) {
				onMenuItemClick(mDefaultActionItem);
			}
		} else {
			if (mPopMenu != null) {
				mPopMenu.show();
			}
		}
	}

	@Override
	public View onCreateActionView() {
		return getActionBarView();
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(menu);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The choice is saved before the listener runs; the result is false when no listener is
		// set.
		saveLastChoise(item.getItemId());
		mDefaultActionItem = item;
		mDefaultIcon.setImageDrawable(mDefaultActionItem.getIcon());
		return this.mOnMenuItemClickListener != null ? this.mOnMenuItemClickListener.onMenuItemClick(item) : false;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

	        // A translucent gray background shows the press until ACTION_UP.
	        v.setBackgroundColor(Color.parseColor("#30808080"));

	    }else if(event.getAction() == MotionEvent.ACTION_UP){
		        v.setBackgroundColor(Color.TRANSPARENT);
		    }
		
		return false;
	}

	/**
	 * menuId must name a menu resource, and propName names the preferences file that holds this
	 * provider's last choice.
	 */
	public void setActions(int menuId, String propName, PopupMenu.OnMenuItemClickListener listener, PopupMenu.OnDismissListener onDismiss) {
		mMenuId = menuId;
		mOnMenuItemClickListener = listener;
		mOnDismissListener = onDismiss;
		mPropName = propName;
	}
}
