package com.evrazo.mustafa.ceceli;

/**
 * Receives the result or the error status of a {@link MetadataLoadTask}.
 */
final class TrackInfoMetadataListener implements MetadataLoadTask.Listener {
  /**
   * The listener keeps the screen and the row it was made for, so a result is always shown against
   * that row.
   */
  final AudioItem item;
  final Audio618854 activity;

  TrackInfoMetadataListener(Audio618854 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override public final void onResultReceived(final IcyMetadata result) {
    activity.showTrackInfo(item, result);
  }

  /**
   * Other status codes never touch lastBadUri, and nothing here clears it, so it keeps the latest
   * URI that failed with either code.
   */
  @Override public final void onErrorStatus(final String uri, final int statusCode) {
    // Only the no-status-page and unreachable codes record the URI; other error codes are dropped
    // silently.
    if (statusCode == MetadataLoadTask.STATUS_NO_STATUS_PAGE || statusCode == MetadataLoadTask.STATUS_UNREACHABLE) {
      /*
       * Remember the URI whose metadata could not be retrieved.
       */
      activity.lastBadUri = uri;
    }
  }
}
