/*
 * Extends the base view-property bundle with an optional text appearance and text color, applied
 * after the base properties to a view that must be a TextView, or the cast throws
 * ClassCastException.
 */
package com.miverix.ench;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public class TextViewProps extends ViewProps {
    public Integer mTextAppearance = null;
    public Integer mTextColor = null;

    @Override
    public View applyProps(Context pContext, View pView) {
        super.applyProps(pContext, pView);
        TextView tv = (TextView) pView;
        // A null or zero appearance is skipped; below Android M the older overload that takes a
        // context is used.
        if (mTextAppearance != null && mTextAppearance != 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                tv.setTextAppearance(pContext, mTextAppearance);
            } else {
                tv.setTextAppearance(mTextAppearance);
            }
        }
        if (mTextColor != null) {
            tv.setTextColor(mTextColor);
        }
        return pView;
    }
}
