package com.veltedor.ringtonayam;

final class Audio245008$17 implements InfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Closes dialog 3 before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = type.title;
		// Null info clears artist, album and year so no values from an earlier track remain.
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = type.description;
		// The views are filled before dialog 2 opens, so it shows the new values.
		this$0.populateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoLayout();
		this$0.showDialog(2);
	}

	final Audio245008 this$0;

	final AudioItem type;

	Audio245008$17(Audio245008 audio, AudioItem item)
	{
		this$0 = audio;
		type = item;
	}
}
