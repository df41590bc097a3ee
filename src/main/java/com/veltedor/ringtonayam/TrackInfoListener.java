/*
 * Callback that fills the Audio244980 owner's track info fields from a fetched TrackInfo and then
 * shows dialog 2 in place of dialog 3. The title and description always come from the item, and a
 * null TrackInfo leaves artist, album and year blank.
 */
package com.veltedor.ringtonayam;

final class TrackInfoListener implements InfoCallback {
	
	final Audio244980 owner;
	final AudioItem item;

	@Override
	public final void onInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the refresh action is hidden after the views update, the reverse of the order in
		// ResetTrackRunnable.
		owner.hideRefreshAction();
		owner.showDialog(2);
	}
	
	TrackInfoListener (Audio244980 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
