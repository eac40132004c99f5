/*
 * Detects a vendor notch from a system feature flag and reads the notch height from a system
 * property string. The height is read by calling the hidden android.os.SystemProperties.get
 * through reflection, and any failure leaves the result at 0.
 */
package com.ixlanor.notchUtils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OppoNotchUtils {
    /**
     * 是否有凹槽(刘海)
     *
     * @return true：有刘海
     */
    public static boolean hasNotch(Context context) {
        // True only when the package manager reports this vendor's feature name.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 获取凹槽高度
     *
     * @return 凹槽高度，取不到时为0
     */
    public static int getNotchHeight(Context context) {
        int height = 0;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");// 获取SystemProperties类
            Method get = SystemProperties.getMethod("get", String.class);// 获取SystemProperties类的get方法
            // get is static and the class can't be instantiated (its constructor is private), so
            // invoke takes no receiver.
            String ret = (String) get.invoke(null, "ro.oppo.screen.heteromorphism");// 方法调用
            // 取最后一个","与最后一个"]"之间的数值作为高度
            if (ret != null) {
                // Parses the text between the last comma and the last closing bracket. For a value
                // ending in ",80]" that text is "80" and the height is 80. With no comma, or a
                // bracket that comes before it, the height stays 0.
                int lastComma = ret.lastIndexOf(",");
                int lastBracket = ret.lastIndexOf("]");
                if (lastComma != -1 && lastBracket > lastComma) {
                    // A non-numeric or space-padded substring makes parseInt throw
                    // NumberFormatException. That is an IllegalArgumentException, so it is caught
                    // below and the height stays 0.
                    height = Integer.parseInt(ret.substring(lastComma + 1, lastBracket));
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e("error", "getNotchHeight error() ", e);
        } catch (NoSuchMethodException e) {
            Log.e("error", "getNotchHeight error() ", e);
        } catch (IllegalAccessException e) {
            Log.e("error", "getNotchHeight error() ", e);
        } catch (IllegalArgumentException e) {
            Log.e("error", "getNotchHeight error() ", e);
        } catch (InvocationTargetException e) {
            Log.e("error", "getNotchHeight error() ", e);
        }
        return height;
    }
}
