package com.veltedor.ringtonayam;

final class MetadataListener implements MetadataFetchTask.Listener
{
	MetadataListener(Audio245021 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -1 and -3 keep the URL as lastBadHtml. All other codes, including 0, are
		// ignored.
		if (code != 0)
		{
			switch (code)
			{
			case -3: 
			case -1: 
				this.owner.lastBadHtml = url;
				return;
			}
			return;
		}
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		// The download result is handed to the owner together with the item it was fetched for.
		this.owner.showTrackInfo(this.item, result);
	}
	
	final Audio245021 owner;
	final AudioItem item;
}
