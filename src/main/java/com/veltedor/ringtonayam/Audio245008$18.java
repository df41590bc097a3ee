package com.veltedor.ringtonayam;

final class Audio245008$18
	implements Runnable
{

	final Audio245008 this$0;

	final AudioItem type;

	Audio245008$18(Audio245008 audio, AudioItem item)
	{
		this$0 = audio;
		type = item;
	}

	@Override
	public final void run()
	{
		// Fallback with no fetched info: only title and description are filled, the rest cleared.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.refreshTrackInfoLayout();
		this$0.trackInfoTitle = type.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = type.description;
		this$0.populateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
