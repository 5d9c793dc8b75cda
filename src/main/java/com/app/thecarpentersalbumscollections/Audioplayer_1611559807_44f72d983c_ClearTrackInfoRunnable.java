/*
 * Runnable that closes dialog 3, ends the pending request and marks the shown track, then fills
 * the screen's fields from the item alone and opens dialog 2.
 */
package com.app.thecarpentersalbumscollections;

final class Audioplayer_1611559807_44f72d983c_ClearTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1611559807_44f72d983c.clearPendingTrack(this$0);
        // Here notifyTrackChanged comes before the field writes; the dialog callback calls it
        // after applyTrackFields.
        Audioplayer_1611559807_44f72d983c.notifyTrackChanged(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = item.description;
        // Must follow all six writes, since it reads them.
        Audioplayer_1611559807_44f72d983c.applyTrackFields(this$0);
        // Marked available even though only item data is present.
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1611559807_44f72d983c this$0;

    Audioplayer_1611559807_44f72d983c_ClearTrackInfoRunnable(Audioplayer_1611559807_44f72d983c outer, AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
    }
}
