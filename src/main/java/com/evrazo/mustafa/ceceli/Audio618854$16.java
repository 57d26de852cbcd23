package com.evrazo.mustafa.ceceli;

/**
 * Receives the result or the error status of a {@link MetadataLoadTask}.
 */
final class Audio618854$16 implements MetadataLoadTask.Listener {
  final AudioItem item;
  final Audio618854 this$0;

  Audio618854$16(Audio618854 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override public final void onResultReceived(final IcyMetadata result) {
    this$0.showTrackInfo(item, result);
  }

  @Override public final void onErrorStatus(final String uri, final int statusCode) {
    // Only status codes -3 and -1 record the URI; other error codes are dropped silently.
    if (statusCode == -3 || statusCode == -1) {
      /*
       * Remember the URI whose metadata could not be retrieved.
       */
      this$0.lastBadUri = uri;
    }
  }
}
