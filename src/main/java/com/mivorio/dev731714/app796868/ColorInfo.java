package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the current theme.
 */
public class ColorInfo
{
    public static int getAttrColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The resource an attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of active controls (such as a pressed button) in a theme. */
    public static int getControlColor(Context context)
    {
        return getAttrColor(context, R.attr.colorControlActivated);
    }

    /** A colour dimmed by the theme's alpha for disabled things. */
    public static int getInactiveColor(Context context, int color)
    {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
            ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
            Color.blue(color));
    }
}
