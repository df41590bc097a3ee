package com.veltedor.ringtonayam;

import android.widget.Toast;

final class Audio245008$19
	implements Runnable
{

	final Audio245008 this$0;

	Audio245008$19(Audio245008 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
