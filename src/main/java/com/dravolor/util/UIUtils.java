package com.dravolor.util;

import android.content.Context;

public class UIUtils {

    public static float dpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
