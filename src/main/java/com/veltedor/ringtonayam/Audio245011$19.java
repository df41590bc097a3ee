package com.veltedor.ringtonayam;

import android.widget.Toast;

final class Audio245011$19 implements Runnable {
    final Audio245011 this$0;
    
    Audio245011$19(Audio245011 audio245011) {
        this.this$0 = audio245011;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
