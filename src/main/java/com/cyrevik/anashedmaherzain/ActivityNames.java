/*
 * Turns an index into the activity_000_classes array into a screen title: the manifest label of
 * the activity named by the package name, a dot and the class name at that index, else the bare
 * class name when no such activity is declared, and the app's own label for an index out of range.
 */
package com.cyrevik.anashedmaherzain;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up a screen's title by its index in the activity_000_classes array.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                PackageManager pm = context.getPackageManager();
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                return classNames[index];
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
