/*
 * Closes dialog 3 and opens dialog 2 on an Audio244980 owner, showing only the item's own title
 * and description, with artist, album, year and shoutcast left blank.
 */
package com.veltedor.ringtonayam;

final class ResetTrackRunnable implements Runnable {
	
	final Audio244980 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.hideRefreshAction();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The views are refreshed before showingTrackInfo is set and dialog 2 opens, so the dialog
		// shows the new fields.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
	
	ResetTrackRunnable (Audio244980 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
