/*
 * Turns the TrackInfo a load produced into Audioplayer_Activity's track fields and shows them in
 * dialog 2. Title and url always come from the AudioItem, and artist, album and year come from the
 * info or are blank. The comment is always emptied. The fields are applied before showingTrackInfo
 * is set, the track is marked and the dialog shown.
 */
package com.app.thecarpentersalbumscollections;

final class Audioplayer_Activity_TrackInfoDialogCallback implements DialogCallback
{

    final Audioplayer_Activity this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        Audioplayer_Activity.clearPendingTrack(this$0);
        this$0.trackTitle = val$a.title;
        // Without track info the fields are blanked so values from the previous track never
        // remain.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        Audioplayer_Activity.applyTrackFields(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_Activity.notifyTrackChanged(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_Activity_TrackInfoDialogCallback(Audioplayer_Activity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }
}
