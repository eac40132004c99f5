package com.ixlanor.notchUtils;

import android.os.Build;

/**
 * Tells the phone maker from Build.MANUFACTURER, so that the matching notch helper is asked.
 */
public class RomUtils {

    public static boolean isHuawei() {
        // Honor phones count as Huawei, so they get the same notch helper.
        return isMaker("huawei") || isMaker("honor");
    }

    public static boolean isXiaomi() {
        return isMaker("xiaomi");
    }

    public static boolean isMeizu() {
        return isMaker("meizu");
    }

    public static boolean isOppo() {
        return isMaker("oppo");
    }

    public static boolean isVivo() {
        return isMaker("vivo");
    }

    private static boolean isMaker(String name) {
        // Case is ignored, so "Xiaomi" and "XIAOMI" both match. A null manufacturer matches no
        // maker.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase(name);
    }
}
