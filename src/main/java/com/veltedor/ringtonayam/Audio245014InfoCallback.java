/*
 * Fills the activity's track-info fields from the item's title and description plus the artist,
 * album and year in the TrackInfo, refreshes the views, then replaces dialog 3 with dialog 2.
 */
package com.veltedor.ringtonayam;

final class Audio245014InfoCallback implements InfoCallback
{
	final Audio245014 activity;
	final AudioItem item;

	Audio245014InfoCallback(final Audio245014 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo info)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} // if
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} // else
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;

		activity.hideRefreshItem();
		activity.showDialog(2);
	} // onInfo
} // class Audio245014InfoCallback
