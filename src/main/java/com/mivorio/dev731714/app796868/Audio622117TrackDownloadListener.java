/*
 * Passes a finished track download, with the item it belongs to, to the owner's
 * handleDownloadCompletion. On error, only types -3 and -1 store the downloaded HTML in
 * lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622117TrackDownloadListener implements TrackLoader.DownloadListener {
	private final AudioItem item;
	private final Audio622117 owner;

	Audio622117TrackDownloadListener(Audio622117 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(TrackDownload download) {
		owner.handleDownloadCompletion(item, download);
	}

	@Override
	public final void onDownloadError(String downloadedHtml, int errorType) {
		if(errorType == -3 || errorType == -1) {
			owner.lastBadHtml = downloadedHtml;
		}
	}
}
