package com.veltedor.ringtonayam;

final class Audio245011$18 implements Runnable {
    final Audio245011 this$0;
    final AudioItem val$item;
    
    Audio245011$18(Audio245011 audio245011, AudioItem audioitem) {
        this.this$0 = audio245011;
        this.val$item = audioitem;
    }
    
    @Override
    public final void run() {
        // This fills the same fields as the track-info callback but has no track data. Only the
        // item's title and description are shown, and everything else is blank.
        this.this$0.removeDialog(3);
        this.this$0.cacheTrackInfo();
        this.this$0.setGuiEnabledState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.popupCacheShowAndSave();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
