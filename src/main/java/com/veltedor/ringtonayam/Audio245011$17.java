package com.veltedor.ringtonayam;

final class Audio245011$17 implements InfoCallback {
    final Audio245011 this$0;
    final AudioItem val$item;
    
    Audio245011$17(Audio245011 audio245011, AudioItem audioitem) {
        this.this$0 = audio245011;
        this.val$item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 opens. With a null result, artist, album and year
        // become empty strings, so values from an earlier track never remain. Title and
        // description always come from the item.
        this.this$0.removeDialog(3);
        this.this$0.cacheTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.popupCacheShowAndSave();
        this.this$0.showingTrackInfo = true;
        this.this$0.setGuiEnabledState();
        this.this$0.showDialog(2);
    }
}
