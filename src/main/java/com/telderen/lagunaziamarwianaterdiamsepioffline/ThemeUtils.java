/*
 * Reads colours and resource ids from a context's theme, and wraps a context in another theme.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * References are followed, so an attribute naming a colour resource or selector gives that
     * resource's default colour, a literal colour gives value.data, and an unset attribute gives
     * 0.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return AppCompatResources.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /**
     * The resource an attribute points at, 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so data holds the id that the attribute points at.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The text and icon colour of the themed context.
     */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha, for inactive indicators.
     */
    public static int getDimmedColor(Context themed, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Keeps the RGB bits and replaces any alpha: with the 0.5 default, round(127.5) is 128, so
        // 0xFF2196F3 becomes 0x802196F3.
        return (color & 0x00ffffff) | (Math.round(alpha * 255) << 24);
    }
}
