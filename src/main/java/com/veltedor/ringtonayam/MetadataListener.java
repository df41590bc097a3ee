package com.veltedor.ringtonayam;

final class MetadataListener implements MetadataFetchTask.Listener
{
	MetadataListener(Audio245021 paramAudioItem, AudioItem item)
	{
		this.owner = paramAudioItem;
		this.item = item;
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -1 and -3 keep the text as lastBadHtml. All other codes, including 0, are
		// ignored.
		if (paramInt != 0)
		{
			switch (paramInt)
			{
			case -3: 
			case -1: 
				this.owner.lastBadHtml = paramString;
				return;
			}
			return;
		}
	}
	
	@Override
	public final void onResult(DownloadResult paramDownloadResult)
	{
		// The download result is handed to the owner together with the item it was fetched for.
		this.owner.showTrackInfo(this.item, paramDownloadResult);
	}
	
	final Audio245021 owner;
	final com.veltedor.ringtonayam.AudioItem item;
}
