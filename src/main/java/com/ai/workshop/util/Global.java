/*
 * Exits from any screen. It climbs to the outermost parent first, so that finishAffinity runs on
 * the activity that sits in the task.
 */
package com.ai.workshop.util;

import android.app.Activity;

public class Global {

    /**
     * 从给定界面退出应用：结束它所在的顶层界面及同一任务中的其他界面
     */
    public static void exit(Activity activity) {
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        activity.finishAffinity();
    }
}
