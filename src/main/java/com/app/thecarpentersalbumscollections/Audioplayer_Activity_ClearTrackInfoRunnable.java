/*
 * Fills dialog 2 for a track with no usable info. After dropping dialog 3, ending the request and
 * marking the shown track, it takes title and url from the AudioItem, applies the fields to the
 * text and shows dialog 2.
 */
package com.app.thecarpentersalbumscollections;

final class Audioplayer_Activity_ClearTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_Activity this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Same result as having no track info. Every field but title and url is blank.
        this$0.removeDialog(3);
        Audioplayer_Activity.clearPendingTrack(this$0);
        // Marks the track before the fields change, the reverse of the dialog callback's order.
        Audioplayer_Activity.notifyTrackChanged(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        Audioplayer_Activity.applyTrackFields(this$0);
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog opens.
        this$0.showDialog(2);
    }

    Audioplayer_Activity_ClearTrackInfoRunnable(Audioplayer_Activity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }
}
