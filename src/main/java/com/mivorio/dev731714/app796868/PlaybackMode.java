package com.mivorio.dev731714.app796868;

/**
 * How the app plays remote tracks; saved by name in the default preferences.
 */
public enum PlaybackMode
{
    STREAM
}
