/*
 * Closes the owner's waiting dialog and shows the unable_to_get_track_info string as a long toast,
 * with no track info filled in.
 */
package com.veltedor.ringtonayam;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	UnableToGetInfoRunnable(Audio245021 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the waiting dialog.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio245021 owner;
}
