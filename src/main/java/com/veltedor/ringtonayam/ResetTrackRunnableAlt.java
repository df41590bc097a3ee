/*
 * Closes dialog 3 and opens dialog 2 on an Audio244981 owner, showing only the item's title and
 * description; artist, album, year and shoutcast are blanked in the owner's info fields.
 */
package com.veltedor.ringtonayam;

final class ResetTrackRunnableAlt implements Runnable {
	
	final Audio244981 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike TrackInfoListenerAlt, this hides the refresh spinner before the fields are set.
		owner.hideRefreshMenu();
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		
		// The views are refreshed before the flag is set and dialog 2 is shown.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
	
	ResetTrackRunnableAlt (Audio244981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
