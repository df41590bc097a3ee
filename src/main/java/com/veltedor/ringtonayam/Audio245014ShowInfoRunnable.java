/*
 * Replaces dialog 3 with dialog 2 showing only the item's own title and description; artist,
 * album, year and the shoutcast field are always blank, and the refresh item is hidden first.
 */
package com.veltedor.ringtonayam;

final class Audio245014ShowInfoRunnable implements Runnable
{
	final Audio245014 activity;
	final AudioItem item;

	Audio245014ShowInfoRunnable(final Audio245014 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.hideRefreshItem();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
