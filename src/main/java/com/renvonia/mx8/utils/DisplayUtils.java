package com.renvonia.mx8.utils;

import android.app.Activity;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * Dims the activity's window behind a popup (0.5) and restores it (1.0).
     */
    public static void setBgAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
