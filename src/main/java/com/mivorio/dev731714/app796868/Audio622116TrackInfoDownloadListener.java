/*
 * Connects the metadata download for one item to the activity. Updates go to showTrackInfo with
 * the item kept from construction, and failures with codes -3 or -1 save the HTML in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

	final class Audio622116TrackInfoDownloadListener implements TrackInfoListener {

		final Audio622116 activity;

		final AudioItem item;

		Audio622116TrackInfoDownloadListener(final Audio622116 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfoUpdated(final StreamMetadata trackInfo) {
			activity.showTrackInfo(item, trackInfo);
			return;
		}

		public void onDownloadFailed(final String html, final int error) {
			// Keep the page that could not be parsed for these error codes
			if (error == -3 || error == -1) {
				activity.lastBadHtml = html;
			}
		}
	}
