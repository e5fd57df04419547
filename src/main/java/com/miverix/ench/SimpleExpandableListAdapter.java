package com.miverix.ench;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Binds each group's and child's Map to views, pairing key `from[i]` with view id `to[i]`. Group
 * layout is picked by expanded state and child layout by whether the child is last in its group.
 */
public class SimpleExpandableListAdapter extends BaseExpandableListAdapter {
    private List<? extends Map<String, ?>> mGroupData;
    private int mExpandedGroupLayout;
    private int mCollapsedGroupLayout;
    private String[] mGroupFrom;
    private int[] mGroupTo;

    private List<? extends List<? extends Map<String, ?>>> mChildData;
    private int mLastChildLayout;
    private int mChildLayout;
    private String[] mChildFrom;
    private int[] mChildTo;
    private LayoutInflater mInflater;
    private final boolean[] isGroupSelectable;
    private Context mContext;

    /**
     * Constructor
     *
     * @param context
     *            The context used to obtain the layout inflater and to apply
     *            {@link ViewProps} values
     * @param groupData
     *            A List of Maps. Each entry in the List corresponds to one group
     *            in the list. The Maps contain the data for each group, and should
     *            include all the entries specified in "groupFrom"
     * @param expandedGroupLayout
     *            resource identifier of the layout used for expanded groups
     * @param collapsedGroupLayout
     *            resource identifier of the layout used for collapsed groups
     * @param groupFrom
     *            A list of keys that will be fetched from the Map associated with
     *            each group.
     * @param groupTo
     *            The Views that the values of groupFrom are bound to
     * @param childData
     *            A List of Lists of Maps. Each entry in the outer List
     *            corresponds to a group, each entry in the inner Lists to a
     *            child. Each Map contains the data for each child, and should
     *            include all the entries specified in "childFrom"
     * @param childLayout
     *            resource identifier of the layout used for children that are
     *            not the last child of their group
     * @param lastChildLayout
     *            resource identifier of the layout used for the last child of a
     *            group
     * @param childFrom
     *            A list of keys that will be fetched from the Map associated with
     *            each child.
     * @param childTo
     *            The views that the values of childFrom are bound to
     */
    public SimpleExpandableListAdapter(Context context,
                                       List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
                                       int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
                                       List<? extends List<? extends Map<String, ?>>> childData,
                                       int childLayout, int lastChildLayout, String[] childFrom,
                                       int[] childTo) {
        // The lists are kept by reference, so later changes to them are what the adapter reads.
        mGroupData = groupData;
        mExpandedGroupLayout = expandedGroupLayout;
        mCollapsedGroupLayout = collapsedGroupLayout;
        mGroupFrom = groupFrom;
        mGroupTo = groupTo;

        mChildData = childData;
        mChildLayout = childLayout;
        mLastChildLayout = lastChildLayout;
        mChildFrom = childFrom;
        mChildTo = childTo;

        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Sized once from the group count at construction, with every group selectable by default.
        // Group positions added to mGroupData afterwards fall outside this array.
        isGroupSelectable = new boolean[mGroupData.size()];
        for (int i = 0; i < isGroupSelectable.length; i++) {
            isGroupSelectable[i] = true;
        }
        mContext = context;
    }

    public SimpleExpandableListAdapter(Context context,
                                       List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
                                       int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
                                       List<? extends List<? extends Map<String, ?>>> childData,
                                       int childLayout, String[] childFrom, int[] childTo) {
        // Without a separate last-child layout, the ordinary child layout is used for every child.
        this(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, childData, childLayout, childLayout, childFrom,
                childTo);
    }

    public SimpleExpandableListAdapter(Context context,
                                       List<? extends Map<String, ?>> groupData, int groupLayout,
                                       String[] groupFrom, int[] groupTo,
                                       List<? extends List<? extends Map<String, ?>>> childData,
                                       int childLayout, String[] childFrom, int[] childTo) {
        // A single layout serves both expanded and collapsed groups.
        this(context, groupData, groupLayout, groupLayout, groupFrom, groupTo, childData, childLayout, childLayout, childFrom,
                childTo);
    }

    /**
     * Keys and ids are matched by index and the count comes from `to`, so `from` must be at least
     * as long. Ids not found in the view are skipped, and a missing or null value binds as empty
     * text.
     */
    private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                final Object dat = data.get(from[i]);
                String text = dat == null ? "" : dat.toString();
                // Guards against a toString() that returns null.
                if (text == null) {
                    text = "";
                }
                // A ViewProps value wins over every view type. On a TextView it sets properties
                // and leaves the text alone.
                if (dat instanceof ViewProps ){
                    ((ViewProps) dat).applyProps(mContext, v);
                } else if (v instanceof Checkable) {
                    // A Checkable takes a Boolean as its checked state. A Checkable that is also a
                    // TextView, such as a CheckBox, takes any other value as text.
                    if (dat instanceof Boolean) {
                        ((Checkable) v).setChecked((Boolean) dat);
                    } else if (v instanceof TextView) {
                        // Note: keep the instanceof TextView check at the bottom of these
                        // ifs since a lot of views are TextViews (e.g. CheckBoxes).
                        setViewText((TextView) v, text);
                    } else {
                        throw new IllegalStateException(v.getClass().getName() +
                                " should be bound to a Boolean, not a " +
                                (dat == null ? "<unknown type>" : dat.getClass()));
                    }
                } else if (v instanceof TextView) {
                    // Note: keep the instanceof TextView check at the bottom of these
                    // ifs since a lot of views are TextViews (e.g. CheckBoxes).
                    if (dat instanceof String)
                        setViewText((TextView) v, text);
                    else {
                        // Non-String values must be CharSequences; any other type fails at this
                        // cast.
                        setViewText((TextView) v, (CharSequence) dat);
                    }
                } else if (v instanceof ImageView) {
                    // An Integer is used as a drawable resource id. Any other value goes through
                    // its string form, see setViewImage(ImageView, String).
                    if (dat instanceof Integer) {
                        setViewImage((ImageView) v, (Integer) dat);
                    } else {
                        setViewImage((ImageView) v, text);
                    }
                } else {
                    // Only ViewProps targets, Checkables, TextViews and ImageViews can be bound.
                    throw new IllegalStateException(v.getClass().getName() +
                            " is not a " +
                            " view that can be bounds by this SimpleAdapter");
                }
            }
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        return mChildData.get(groupPosition).get(childPosition);
    }

    /**
     * Ids are the positions themselves.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // The layout is chosen only when inflating. A recycled view keeps the layout it was
        // inflated with and only has its data rebound.
        if (convertView == null) {
            convertView = newChildView(isLastChild, parent);
        }
        bindView(convertView, mChildData.get(groupPosition).get(childPosition),
                mChildFrom, mChildTo);
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return mChildData.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    public int getGroupCount() {
        return mGroupData.size();
    }

    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves.
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newGroupView(isExpanded, parent);
        }
        bindView(convertView, mGroupData.get(groupPosition), mGroupFrom, mGroupTo);
        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Selectability is set per group and applies to all of that group's children.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return isGroupSelectable[groupPosition];
    }

    /**
     * Instantiates a new View for a child
     *
     * @param isLastChild  Whether the child is the last child within its group.
     *                     We have this information so that type of child to be
     *                     inflated can be determined
     * @param parent       The eventual parent of this new View
     * @return A new child View
     */
    public View newChildView(boolean isLastChild, ViewGroup parent) {
        // The parent supplies layout params; attachToRoot is false because the list view adds the
        // row itself.
        return mInflater.inflate(isLastChild ? mLastChildLayout :
                mChildLayout, parent, false);
    }

    /**
     * Instantiates a new View for a group
     *
     * @param isExpanded - Whether the group is expanded or collapsed
     * @param parent		- The eventual parent of this new View
     * @return A new group View
     */
    public View newGroupView(boolean isExpanded, ViewGroup parent) {
        return mInflater.inflate(isExpanded ? mExpandedGroupLayout : mCollapsedGroupLayout, parent, false);
    }

    /**
     * groupPos must be below the group count at construction.
     */
    public void setIsGroupSelectable(int groupPos, boolean selectable) {
        isGroupSelectable[groupPos] = selectable;
    }

    /**
     * Called by bindView, this method sets the image of an ImageView from a
     * drawable resource id.
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    /**
     * Called by bindView, this method sets the image of an ImageView. The value
     * is used as a resource id if it is a number, otherwise it is parsed as a Uri.
     */
    public void setViewImage(ImageView v, String value) {
        // A numeric string such as "17" is used as a resource id; any other string is parsed as a
        // Uri.
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    /**
     * Called by bindView, this method sets the text of a TextView.
     */
    public void setViewText(TextView v, CharSequence text) {
        v.setText(text);
    }

    /**
     * Called by bindView, this method sets the text of a TextView.
     */
    public void setViewText(TextView v, String text) {
        v.setText(text);
    }

}
