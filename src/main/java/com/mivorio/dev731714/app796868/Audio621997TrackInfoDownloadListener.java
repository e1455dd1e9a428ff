/*
 * Relays one item's stream-info fetch to its Audio621997. Fetched info is shown for that item, and
 * errors -3 and -1 store their message in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio621997TrackInfoDownloadListener implements StreamInfoFetcher.Listener {
	final Audio621997 outer;
	final AudioItem item;
	Audio621997TrackInfoDownloadListener(Audio621997 outer1, AudioItem item1) {
		outer = outer1;
		item = item1;
	}
	@Override
	public final void onFetched(StreamInfo info) {
		outer.showStreamInfo(item, info);
	}
	@Override
	public final void onError(String message, int error) {
		if (error == -3 || error == -1)
			outer.lastBadHtml = message;
	}
}
