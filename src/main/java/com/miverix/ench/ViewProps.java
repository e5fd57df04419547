/*
 * Holds optional visibility, enabled and alpha values and applies each one that is set, leaving
 * unset properties untouched; the text subclass calls this first.
 */
package com.miverix.ench;

import android.content.Context;
import android.view.View;

public class ViewProps {
    public Integer Visibility = null;
    public Boolean isEnabled = null;
    public Float Alpha = null;

    public View applyProps(Context pContext, View pView) {
        if (Visibility != null) {
            pView.setVisibility(Visibility);
        }
        if (isEnabled != null) {
            pView.setEnabled(isEnabled);
        }
        if (Alpha != null) {
            pView.setAlpha(Alpha);
        }
        return pView;
    }
}
