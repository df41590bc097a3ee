package com.veltedor.ringtonayam;

final class Audio245036$16 implements StreamInfoTask.Listener {
    final Audio245036 audio;
	final AudioItem item;
	
	Audio245036$16(Audio245036 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String errorHtml, int resultCode) {
        // Only result codes -3 and -1 keep the error HTML on audio. Other codes are ignored.
        switch (resultCode) {
            case -3:
            case -1:
                audio.lastErrorHtml = errorHtml;
	            break;
            default:
                break;
        }
    }
}
