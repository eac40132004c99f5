/*
 * Asks the phone's FtFeature class whether it supports the notch feature. The class is loaded by
 * reflection through the context's class loader, and any failure to load or call it yields false.
 */
package com.ixlanor.notchUtils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class VivoNotchUtils {
    /**
     * FtFeature 的凹槽(刘海)特性值
     */
    public static final int VIVO_NOTCH = 0x00000020;

    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) method.invoke(FtFeature, VIVO_NOTCH);
        } catch (Exception e) {
            Log.e("test", "hasNotch Exception");
        }
        return ret;
    }
}
