package com.veltedor.ringtonayam;

import android.widget.Toast;

final class Audio245036$19 implements Runnable {
    final Audio245036 audio;
	
	Audio245036$19(Audio245036 audio) {
        this.audio = audio;
	}

	@Override
	public final void run() {
        // Closes dialog 3, then tells the user that track info could not be fetched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
