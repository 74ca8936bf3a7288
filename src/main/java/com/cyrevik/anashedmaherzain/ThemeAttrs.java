/*
 * Wraps theme lookups behind static calls: resource ids go through the theme's attribute
 * resolution, colours through a one-entry styled array read with a fallback, and a context can be
 * rewrapped in another theme.
 */
package com.cyrevik.anashedmaherzain;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme's attributes.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references to the final resource; an attribute the theme lacks
        // gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        // The fallback 0 is fully transparent black.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycling in finally frees the shared array even when getColor throws.
            a.recycle();
        }
    }

    static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryTextColor(Context context) {
        // The fallback 0xFF000000 is opaque black.
        return resolveColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryTextColor(Context context, int defaultColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }
}
