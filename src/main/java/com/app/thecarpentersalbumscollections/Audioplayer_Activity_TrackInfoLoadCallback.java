/*
 * Callback for one tapped AudioItem. Every load result, null included, goes on to
 * Audioplayer_Activity.onTrackLoaded with the item, while an error only records its message in
 * trackInfoError.
 */
package com.app.thecarpentersalbumscollections;

final class Audioplayer_Activity_TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoCallback
{

    final Audioplayer_Activity this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        // The item travels with the call because the loaded track holds only its url and info.
        Audioplayer_Activity.onTrackLoaded(this$0, val$a, loadedtrack);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other errors are ignored here.
        if(code == TrackInfoLoader.ERROR_INVALID_SOURCE || code == TrackInfoLoader.ERROR_OPENING)
            this$0.trackInfoError = message;
    }

    Audioplayer_Activity_TrackInfoLoadCallback(Audioplayer_Activity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }
}
