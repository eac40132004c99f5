/*
 * Reports whether a MIUI phone has a notch and its height in pixels. The flag comes from the
 * hidden SystemProperties.getInt, called by reflection; the height comes from the system dimen
 * notch_height. Both fall back to false or 0.
 */
package com.ixlanor.notchUtils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class XiaomiNotchUtils {
    /**
     * 是否有刘海：系统属性 ro.miui.notch 为 1
     */
    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            // The default 0 makes an unset property count as no notch.
            ret = (int) getInt.invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            Log.e("test", "hasNotch Exception");
        }
        return ret;
    }

    /**
     * 刘海高度：系统资源 notch_height，取不到时为0
     */
    public static int getNotchHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
