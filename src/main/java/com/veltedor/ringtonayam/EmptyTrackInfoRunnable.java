/*
 * Shows track info on the owner using only the item's title and description, with artist, album,
 * year and shoutcast all set empty. It stops the refresh animation, marks the info as showing and
 * then opens the info dialog.
 */
package com.veltedor.ringtonayam;

final class EmptyTrackInfoRunnable implements Runnable
{
	EmptyTrackInfoRunnable(Audio245021 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the waiting dialog, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.stopRefreshAnimation();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
	final Audio245021 owner;
	final AudioItem item;
}
