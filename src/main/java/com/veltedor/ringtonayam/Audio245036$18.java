package com.veltedor.ringtonayam;

final class Audio245036$18 implements Runnable {
    final Audio245036 audio;
	final AudioItem item;
	
	Audio245036$18(Audio245036 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
