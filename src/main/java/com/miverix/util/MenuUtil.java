/*
 * Forces a PopupMenu to draw item icons by reading its private mPopup field through reflection and
 * calling setForceShowIcon(true) on the helper stored there. Only fields declared on the menu's
 * own runtime class are searched, so a subclass of PopupMenu is left unchanged.
 */
package com.miverix.util;

import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MenuUtil {
    public static PopupMenu enableIcons(PopupMenu v) {
        try {
            Field[] fields = v.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(v);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure is printed, and the menu is returned as it was.
            e.printStackTrace();
        }

        return v;
    }
}
