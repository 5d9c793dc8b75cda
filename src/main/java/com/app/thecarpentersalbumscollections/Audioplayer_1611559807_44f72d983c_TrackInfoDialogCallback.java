/*
 * DialogCallback that replaces dialog 3 with dialog 2, filling the screen's fields from one item
 * and its loaded TrackInfo.
 */
package com.app.thecarpentersalbumscollections;

final class Audioplayer_1611559807_44f72d983c_TrackInfoDialogCallback
    implements DialogCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1611559807_44f72d983c.clearPendingTrack(this$0);
        // The title is always the item's, even when trackinfo is present.
        this$0.trackInfoTitle = item.title;
        // Null info blanks artist, album and genre so an earlier track's values do not stay.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        // The comment is blank on both branches; the sixth slot takes the item's description.
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1611559807_44f72d983c.applyTrackFields(this$0);
        // Set before showDialog(2), so the dialog is shown only after every field above has been
        // filled.
        this$0.trackInfoAvailable = true;
        // Marks the shown track only after the fields are applied.
        Audioplayer_1611559807_44f72d983c.notifyTrackChanged(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1611559807_44f72d983c this$0;

    Audioplayer_1611559807_44f72d983c_TrackInfoDialogCallback(Audioplayer_1611559807_44f72d983c outer, AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
    }
}
