/*
 * Shows a track's info without reading its tags. It closes dialog 3 and fills the activity's
 * track-info fields from the item's title and description, with artist, album, year and shoutcast
 * left empty. Then it refreshes the views and panel and shows dialog 2.
 */
package com.evrazo.mustafa.ceceli;

final class TrackInfoFallback implements Runnable {
  final AudioItem item;
  final Audio618854 activity;

  TrackInfoFallback(Audio618854 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoPanel();
    activity.showDialog(2);
  }
}
