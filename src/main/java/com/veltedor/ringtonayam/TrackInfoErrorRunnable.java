/*
 * Closes dialog 3 on the Audio244980 owner and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.veltedor.ringtonayam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio244980 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	TrackInfoErrorRunnable (Audio244980 owner) {
		this.owner = owner;
	}
}
