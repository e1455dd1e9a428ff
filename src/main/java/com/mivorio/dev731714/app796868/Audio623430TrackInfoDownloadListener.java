/*
 * Track-info callbacks for one item: an update goes with the item to the owner's showTrackInfo,
 * and a failed download may leave its response text in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio623430TrackInfoDownloadListener implements TrackInfoListener {
    final Audio623430 owner;
    final AudioItem item;

    Audio623430TrackInfoDownloadListener(Audio623430 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        // trackinfo is passed on as received, null included.
        owner.showTrackInfo(item, trackinfo);
    }

    public final void onDownloadFailed(String html, int errorCode) {
        // Only codes -3 and -1 store the response text. Other codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
