/*
 * Wraps a vendor's notch API, which is reached only through reflection so the code still loads on
 * devices without it. The two query methods call static methods of a utility class loaded by name,
 * and they fall back to false or {0, 0} when the class or method is missing. The two window
 * methods wrap the window's current LayoutParams in a vendor extension class, add or clear
 * FLAG_NOTCH_SUPPORT on it, and hand the same params back to the window. getIsNotchSwitchOpen
 * reads the related user setting from Settings.Secure.
 */
package com.ixlanor.notchUtils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @methods
 * 1、hasNotch 返回是否有刘海
 * 2、getNotchSize 返回刘海屏的宽高 int[0]值为刘海宽度 int[1]值为刘海高度
 * 3、setFullScreenWindowLayoutInDisplayCutout 全屏显示内容也延伸至刘海区域
 * 4、setNotFullScreenWindowLayoutInDisplayCutout 全屏显示内容不延伸至刘海区域
 * 5、getIsNotchSwitchOpen 读取系统设置中的刘海显示状态值
 */
public class HwNotchUtils {
    /**
     * 刘海屏全屏显示FLAG
     */
    public static final int FLAG_NOTCH_SUPPORT  = 0x00010000;
    /**
     * 系统设置中刘海显示状态的键名
     */
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";

    /**
     * 判断是否存在刘海
     * @return 是否存在刘海
     */
    public static boolean hasNotch(Context context) {
        // Stays false unless the reflective call succeeds.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so the Class object passed as receiver is ignored.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            // Returning from finally discards any throwable not caught above, so callers always
            // get a boolean and never an exception.
            return ret;
        }
    }

    /**
     * 获取刘海尺寸：width、height
     * int[0]值为刘海宽度 int[1]值为刘海高度。
     */
    public static int[] getNotchSize(Context context) {
        // {0, 0} is what callers get when the vendor class or method is unavailable, the same as a
        // screen with no notch.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // Index 0 is the width and index 1 the height, as the method doc states. The array is
            // whatever the vendor method returns.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        } finally {
            return ret;
        }
    }

    /**
     * 全屏显示，内容延伸至刘海屏区域
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        // A null window is ignored, matching the catches below, which only log.
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Class layoutParamsExCls = null;
        try {
            layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            // The wrapper is built around the same LayoutParams instance that is passed back to
            // setAttributes afterwards.
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
            // 重新设置窗口属性，已显示的窗口才会生效
            window.setAttributes(layoutParams);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            // Any other failure, such as a runtime exception from reflection, is logged and the
            // window is left as it was.
            Log.e("test", "other Exception");
        }
    }

    /**
     * 非全屏显示，内容不延伸至刘海屏区域
     */
    public static void setNotFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        Class layoutParamsExCls = null;
        try {
            layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            // Mirrors setFullScreenWindowLayoutInDisplayCutout, but calls clearHwFlags to remove
            // the same flag.
            Method method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
            // 重新设置窗口属性，已显示的窗口才会生效
            window.setAttributes(layoutParams);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    /**
     * 获取配置刘海显示黑边状态值
     */
    public static int getIsNotchSwitchOpen(Context context) {
        // Returns 0 when the key is absent or not an integer.
        return Settings.Secure.getInt(context.getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
    }
}
