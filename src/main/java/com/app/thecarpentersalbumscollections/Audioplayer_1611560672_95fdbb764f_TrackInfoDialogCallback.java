/*
 * DialogCallback that fills the owner's track fields from one item and its TrackInfo, then shows
 * dialog 2; the request is ended before any field is written.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives. When info is null, artist, album and
 * genre are set to empty strings instead.
 */
final class Audioplayer_1611560672_95fdbb764f_TrackInfoDialogCallback implements DialogCallback {
    /**
     * Fixed at construction; one instance serves one item.
     */
    final Audioplayer_1611560672_95fdbb764f owner;
    final AudioItem item;

    Audioplayer_1611560672_95fdbb764f_TrackInfoDialogCallback(Audioplayer_1611560672_95fdbb764f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1611560672_95fdbb764f.resetTrackInfoState(owner);
        // The title and url always come from the item, never from the loaded info.
        owner.trackTitle = item.title;
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        }
        else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // extraInfo is blank on both branches, so no earlier track's value remains.
        owner.extraInfo = "";
        owner.url = item.url;
        Audioplayer_1611560672_95fdbb764f.updateTrackDisplay(owner);
        // infoReady is set only after the display is updated and before dialog 2 is shown.
        owner.infoReady = true;
        // Runs after the display update, unlike the clear runnable, which marks the track first.
        Audioplayer_1611560672_95fdbb764f.prepareToShowTrackInfo(owner);
        owner.showDialog(2);
    }
}
