/*
 * Forwards a DownloadResult and its AudioItem to Audio622010.access$3300, and on failure may store
 * the html in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

    final class Audio622010TrackInfoDownloadListener implements TrackLoader.DownloadListener {
        final Audio622010 audio;
        final AudioItem item;

        Audio622010TrackInfoDownloadListener(Audio622010 activity, AudioItem audioItem)
        {
            this.audio = activity;
            item = audioItem;
        }

        @Override
        public final void onInfo(DownloadResult result)
        {
            Audio622010.access$3300(audio, item, result);
        }

        @Override
        public final void onInfoFail(String html, int code)
        {
            // The nested checks store html only for code -3 or -1. For example, code -2 skips both
            // assignments and lastBadHtml keeps its earlier value.
            if (code != -3)
            {
                if (code == -1)
                    audio.lastBadHtml = html;
            }
            else
                audio.lastBadHtml = html;
        }
    }
