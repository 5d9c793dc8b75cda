/*
 * Forwards track-info results for one AudioItem to the activity: a loaded track is shown against
 * that item, some error messages are stored in lastTrackError, and other failures have no effect.
 */
package com.app.thecarpentersalbumscollections;

final class ItemTrackCallback implements TrackInfoLoader.TrackInfoCallback
{
   final Audioplayer_1611548574_43fc75f302 activity;
   
   final AudioItem item;
   
   ItemTrackCallback(Audioplayer_1611548574_43fc75f302 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onTrackLoaded(LoadedTrack t)
   {
      this.activity.showLoadedTrack(this.item, t);
   }
   
   @Override
   public void onError(String error, int loadStatus)
   {
      // Only these two load statuses keep their error message
      if (loadStatus == TrackInfoLoader.ERROR_INVALID_SOURCE || loadStatus == TrackInfoLoader.ERROR_OPENING)
         this.activity.lastTrackError = error;
   }
}
