/*
 * Connects a Shoutcast info fetch to Audio621984: loaded info goes to loadShoutcastInfo with the
 * item captured at construction, and error codes -3 or -1 keep the returned page contents.
 */
package com.mivorio.dev731714.app796868;

final class Audio621984TrackInfoDownloadListener implements ShoutcastInfoFetcher.Listener {
    final Audio621984 audio;
    final AudioItem item;
    
    Audio621984TrackInfoDownloadListener(Audio621984 p1, AudioItem p2) {
        this.audio = p1;
        this.item = p2;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo pWebPageContents) {
        // The item comes from construction, so the result stays tied to the item that started the
        // fetch.
        audio.loadShoutcastInfo(item, pWebPageContents);
    }
    
    @Override
    public final void onError(String pWebPageContents, int pErrorCode) {
        // Only codes -3 and -1 store the page contents; every other error code is ignored.
        switch (pErrorCode) {
          case -3: 
          case -1: 
            audio.lastBadHtml = pWebPageContents;
        }
    }
}
