package com.veltedor.ringtonayam;

final class Audio245011$16 implements MetadataFetchTask.Listener {
    final Audio245011 this$0;
    final AudioItem val$item;
    
    Audio245011$16(Audio245011 audio245011, AudioItem audioitem) {
        this.this$0 = audio245011;
        this.val$item = audioitem;
    }
    
    @Override
    public final void onResult(DownloadResult downloadresult) {
        this.this$0.onMetadataFetchingComplete(this.val$item, downloadresult);
    }
    
    @Override
    public final void onError(String s, int n) {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Every other error code is
        // dropped.
        switch (n) {
        default:
            return;
        case -1:
        case -3:
            this.this$0.lastBadHtml = s;
        }
    }
}
