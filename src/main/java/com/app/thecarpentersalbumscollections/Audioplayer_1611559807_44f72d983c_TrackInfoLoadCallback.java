/*
 * Per-request listener that holds the screen and the item asked about, so TrackInfoLoader results
 * reach the right item.
 */
package com.app.thecarpentersalbumscollections;

final class Audioplayer_1611559807_44f72d983c_TrackInfoLoadCallback
    implements TrackInfoLoader.TrackInfoCallback
{

    @Override
    public final void onTrackLoaded(LoadedTrack track)
    {
        Audioplayer_1611559807_44f72d983c.onTrackLoaded(this$0, item, track);
    }

    /**
     * A matching code overwrites lastErrorMessage, even with a null message.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message; other errors are ignored.
        if(code == TrackInfoLoader.ERROR_INVALID_SOURCE || code == TrackInfoLoader.ERROR_OPENING)
            this$0.lastErrorMessage = message;
    }

    /**
     * Fixed at construction; one instance serves one request.
     */
    final AudioItem item;
    final Audioplayer_1611559807_44f72d983c this$0;

    Audioplayer_1611559807_44f72d983c_TrackInfoLoadCallback(Audioplayer_1611559807_44f72d983c outer, AudioItem audioitem)
    {
        this$0 = outer;
        item = audioitem;
    }
}
