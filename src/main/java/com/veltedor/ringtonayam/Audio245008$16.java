package com.veltedor.ringtonayam;

final class Audio245008$16 implements com.veltedor.ringtonayam.MetadataFetchTask.Listener
{
	@Override
	public final void onSuccess(DownloadResult result)
	{
		// Passes the AudioItem given at construction along with the fetched result.
		this$0.showTrackInfoDialog(type, result);
	}

	@Override
	public final void onError(String message, int type)
	{
		switch (type)
		{
		// Only codes -3 and -1 keep the message. Other codes are ignored.
		case -3:
		case -1:
			this$0.lastErrorHtml = message;
			break;
		default:
			break;
		}
	}

	final Audio245008 this$0;

	final AudioItem type;

	Audio245008$16(Audio245008 audio, AudioItem item)
	{
		this$0 = audio;
		type = item;
	}
}
