package com.mivorio.dev731714.app796868;

import android.content.Context;

/**
 * Names what is being listened to when a screen has no track to name. The screens have no
 * stations of their own (their index is -1), so the app's name stands for them.
 */
public class StationNames
{
    public static String getName(Context context, int stationIndex)
    {
        return context.getString(R.string.app_name);
    }
}
