/*
 * Reports whether a Flyme phone has a notch and how tall it is in pixels. The flag is read by
 * reflection and the height by a system resource lookup. Each method returns false or 0 when the
 * phone gives no answer.
 */
package com.ixlanor.notchUtils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class MeizuNotchUtils {
    /**
     * 是否有刘海：flyme.config.FlymeFeature.IS_FRINGE_DEVICE
     */
    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            Class clazz = Class.forName("flyme.config.FlymeFeature");
            Field field = clazz.getDeclaredField("IS_FRINGE_DEVICE");
            // The field is static, so it is read with a null receiver; a missing class or field
            // lands in the catch and leaves false.
            ret = (boolean) field.get(null);
        } catch (Exception e) {
            Log.e("test", "hasNotch Exception");
        }
        return ret;
    }

    /**
     * 刘海高度：系统资源 fringe_height，取不到时为0
     */
    public static int getNotchHeight(Context context) {
        // getIdentifier gives 0 when the phone has no such dimen, so only a positive id is looked
        // up.
        int resourceId = context.getResources().getIdentifier("fringe_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
