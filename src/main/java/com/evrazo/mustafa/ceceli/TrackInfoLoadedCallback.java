/*
 * Puts loaded tags into the activity's track-info fields, in the same order of steps as the
 * fallback path. It closes dialog 3 and resets the fields. The title and description come from the
 * item, and the artist, album and year come from the tags; then it refreshes and shows dialog 2.
 */
package com.evrazo.mustafa.ceceli;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio618854 activity;

  TrackInfoLoadedCallback(Audio618854 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoPanel();
    activity.showDialog(2);
  }
}
