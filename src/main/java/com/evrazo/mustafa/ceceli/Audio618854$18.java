package com.evrazo.mustafa.ceceli;

final class Audio618854$18 implements Runnable {
  final AudioItem item;
  final Audio618854 this$0;

  Audio618854$18(Audio618854 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  /**
   * Shows the item's own title and description with blank artist, album, year and shoutcast
   * fields.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = this.item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    this$0.refreshTrackInfoViews();
    // Set before updateTrackInfoPanel so the panel sees the new state.
    this$0.showingTrackInfo = true;
    this$0.updateTrackInfoPanel();
    this$0.showDialog(2);
  }
}
