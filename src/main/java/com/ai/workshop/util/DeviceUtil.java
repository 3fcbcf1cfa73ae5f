/*
 * Small device queries: whether external storage is mounted writable, the installed versionName,
 * the SDK level, and a comparison of version names for deciding whether one is newer.
 */
package com.ai.workshop.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

public class DeviceUtil {

    /**
     * 存储卡是否可写
     */
    public static boolean isSdcardWriteAble() {
        // Only the exact MEDIA_MOUNTED state counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 已安装应用的版本名(versionName)
     */
    public static String getAPKVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Gives null when the package can't be found, after printing the stack trace.
            return null;
        }
    }

    /**
     * 逐段比较版本名(1.10 新于 1.9)，不计首尾空白；数字段先比位数再比文本。大于0表示 a 较新
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Example: "1.10" against "1.9". The first segments are equal; the second have lengths
            // 2 and 1, so d is 1 and a is newer. A missing segment counts as "0", so "1.0" equals
            // "1".
            int d = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
