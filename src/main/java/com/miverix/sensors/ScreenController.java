package com.miverix.sensors;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Класс служит для управления яркостью экрана.
 */
public class ScreenController {

    Activity activity;

    public ScreenController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Управление яркостью экрана.
     *
     * @param isOn - true - включение максимальной яркости;  false - минимальная яркость.
     */
    public void setScreenOn(boolean isOn) {
        if (isOn) { // включение подсветки экрана
            // The window copy of the attributes only takes effect once it is written back with
            // setAttributes. Value 1 is full brightness and applies only while this window is
            // shown.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = 1;
            activity.getWindow().setAttributes(lp);
        } else {
            // Value 0 is the lowest brightness of the 0..1 range, not screen off.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = 0;
            activity.getWindow().setAttributes(lp);
        }

    }
}
