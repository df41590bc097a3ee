package com.veltedor.ringtonayam;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	UnableToGetInfoRunnable(Audio245021 paramAudioItem)
	{
		this.owner = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the waiting dialog.
		this.owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio245021 owner;
}
