package com.mivorio.dev731714.app796868;

/**
 * Attribute id arrays read by the app's own views, in the index order each view reads them.
 */
public final class ViewAttrs
{
    public static final class Styleable
    {
        /** 0 fromDrawable, 1 heightRatio, 2 relativeToId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = {
            R.attr.fromDrawable,
            R.attr.heightRatio,
            R.attr.relativeToId,
            R.attr.widthRatio
        };
    }
}
