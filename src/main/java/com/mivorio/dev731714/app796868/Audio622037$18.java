package com.mivorio.dev731714.app796868;

/**
 * Shows only the item's title and description, with every other field blank.
 */
final class Audio622037$18 implements Runnable
{
  final Audio622037 outer;
  final AudioItem item;

  Audio622037$18(Audio622037 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio622037.access$5300(this.outer);
    // Same result as the null-info path of Audio622037$17, except that access$5500 runs before the
    // fields are filled.
    Audio622037.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio622037.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
