/*
 * Callback that fills the Audio244981 owner's info fields from a fetched TrackInfo and swaps
 * dialog 3 for dialog 2. The title and description come from the item, and a null TrackInfo blanks
 * artist, album and year.
 */
package com.veltedor.ringtonayam;

final class TrackInfoListenerAlt implements InfoCallback {
	
	final Audio244981 owner;
	final AudioItem item;

	@Override
	public final void onInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		owner.infoTitle = item.title;
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The refresh menu is hidden only after the views are updated.
		owner.hideRefreshMenu();
		owner.showDialog(2);
	}
	
	TrackInfoListenerAlt (Audio244981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
