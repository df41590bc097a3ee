package com.veltedor.ringtonayam;

final class Audio245036$17 implements InfoCallback {
    final Audio245036 audio;
	final AudioItem item;
	
	Audio245036$17(Audio245036 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }
}
