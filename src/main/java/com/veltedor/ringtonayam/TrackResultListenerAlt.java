package com.veltedor.ringtonayam;

/**
 * Binds one item to the owner so that a finished download is reported for that item.
 */
final class TrackResultListenerAlt implements MetadataFetchTask.Listener {
	
	final Audio244981 owner;
	final AudioItem item;

	@Override
	public final void onResult(DownloadResult result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// only these two codes keep the URL
		switch (code) {
		case -3:
		case -1: {
			owner.lastBadHtml = url;
			break;
		}
		// Any other code leaves the last stored URL unchanged.
		default:
			break;
		} // end switch
	}
	
	TrackResultListenerAlt (Audio244981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
