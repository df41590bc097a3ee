/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.veltedor.ringtonayam;

import android.widget.Toast;

final class Audio245014InfoFailedRunnable implements Runnable
{
	final Audio245014 activity;

	Audio245014InfoFailedRunnable(final Audio245014 activity)
	{
		this.activity = activity;
	} // constructor(Audio245014 activity)

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
} // class Audio245014InfoFailedRunnable
