package com.evrazo.mustafa.ceceli;

final class Audio618854$17 implements TrackInfoCallback {
  final AudioItem item;
  final Audio618854 this$0;

  Audio618854$17(Audio618854 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    // Closes dialog 3 before clearing and refilling the track fields and opening dialog 2.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with the title and description from the item and blank
    // artist, album and year.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    this$0.refreshTrackInfoViews();
    // Set before updateTrackInfoPanel so the panel sees the new state.
    this$0.showingTrackInfo = true;
    this$0.updateTrackInfoPanel();
    this$0.showDialog(2);
  }
}
