package com.mivorio.dev731714.app796868;

final class Audio622371$18 implements Runnable {
    final Audio622371 this$0;
    final AudioItem val$item;
    
    Audio622371$18(Audio622371 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio622371.access$5300(this.this$0);
        Audio622371.access$5500(this.this$0);
        // This fills the same fields as a null track info result, with only title and url taken
        // from the item.
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.url;
        Audio622371.access$5100(this.this$0);
        // Set before showDialog(2) so the dialog reads complete fields.
        this.this$0.hasTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
