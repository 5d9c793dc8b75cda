/*
 * Runnable that rebuilds the owner's track fields from one item and opens dialog 2 in place of
 * dialog 3.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Shows dialog 2 with only the item's title and url. Artist, album, genre and extra info are empty
 * strings, and prepareToShowTrackInfo runs before these fields are set.
 */
final class Audioplayer_1611560672_95fdbb764f_ClearTrackInfoRunnable implements Runnable {
    final Audioplayer_1611560672_95fdbb764f owner;
    final AudioItem item;

    Audioplayer_1611560672_95fdbb764f_ClearTrackInfoRunnable(Audioplayer_1611560672_95fdbb764f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed first so it does not stay behind dialog 2.
        owner.removeDialog(3);
        // Ends the pending request before any field changes.
        Audioplayer_1611560672_95fdbb764f.resetTrackInfoState(owner);
        Audioplayer_1611560672_95fdbb764f.prepareToShowTrackInfo(owner);
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.extraInfo = "";
        owner.url = item.url;
        // Follows all six writes, since it reads them together.
        Audioplayer_1611560672_95fdbb764f.updateTrackDisplay(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
