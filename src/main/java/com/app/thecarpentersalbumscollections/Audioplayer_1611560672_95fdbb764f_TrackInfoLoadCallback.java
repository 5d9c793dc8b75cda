/*
 * Per-request listener that holds the owner and the item asked about, passing a resolved track to
 * handleResolvedItem with that item.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Sends a resolved track to the owner. Only status codes -3 and -1 store their message as the
 * owner's error; other codes are ignored.
 */
final class Audioplayer_1611560672_95fdbb764f_TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoCallback {
    /**
     * Both are fixed at construction; one instance serves one request.
     */
    final Audioplayer_1611560672_95fdbb764f owner;
    final AudioItem item;

    Audioplayer_1611560672_95fdbb764f_TrackInfoLoadCallback(Audioplayer_1611560672_95fdbb764f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackLoaded(LoadedTrack loadedTrack) {
        Audioplayer_1611560672_95fdbb764f.handleResolvedItem(owner, item, loadedTrack);
    }

    @Override
    public void onError(String message, int statusCode) {
        // A matching code overwrites the previous errorMessage, even with a null message; nothing
        // else on the owner changes.
        if (statusCode == TrackInfoLoader.ERROR_INVALID_SOURCE || statusCode == TrackInfoLoader.ERROR_OPENING) {
            owner.errorMessage = message;
        }
    }
}
