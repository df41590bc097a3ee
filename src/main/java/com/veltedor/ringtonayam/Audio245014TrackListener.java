package com.veltedor.ringtonayam;

final class Audio245014TrackListener implements MetadataFetchTask.Listener
{
	final Audio245014 activity;
	final AudioItem item;

	Audio245014TrackListener(final Audio245014 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	} // constructor Audio245014TrackListener

	@Override
	public final void onResult(final DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	} // onResult

	@Override
	public final void onError(final String url, final int code)
	{
		switch (code)
		{
			// Only these two codes keep the URL on the activity. All other codes are ignored.
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;
			default:
				;
				break;
		} // switch
	} // onError
} // class Audio245014TrackListener
