/*
 * Shows a TrackInfo result through the owner. The title and description always come from the item.
 * Artist, album and year come from the info, or are set empty when the info is null.
 */
package com.veltedor.ringtonayam;

final class TrackInfoCallback implements InfoCallback
{
	TrackInfoCallback(Audio245021 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo info) {
		// Dialog 3 is the waiting dialog, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast text is cleared whether or not info arrived.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.stopRefreshAnimation();
		this.owner.showDialog(2);
	}
	
	
	final Audio245021 owner;
	final AudioItem item;
}
