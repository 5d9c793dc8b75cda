/*
 * Bridges the loader's two callbacks to the outer activity. Every load result, null included, goes
 * to the outer class's static onTrackLoaded together with the item this callback was made for,
 * while an error only stores its message.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Callback for the track info load started for one AudioItem.
 */
final class Audioplayer_1611634982_7b06d8f347_TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoCallback {
   final Audioplayer_1611634982_7b06d8f347 outer;
   final AudioItem item;

   Audioplayer_1611634982_7b06d8f347_TrackInfoLoadCallback(Audioplayer_1611634982_7b06d8f347 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(LoadedTrack result) {
      // The item is kept here because the loaded track carries only the url and the info.
      Audioplayer_1611634982_7b06d8f347.onTrackLoaded(this.outer, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store a message. Every other failure code is ignored.
      if(code == TrackInfoLoader.ERROR_INVALID_SOURCE || code == TrackInfoLoader.ERROR_OPENING) {
         // Kept on the activity; a later error with one of these codes overwrites it.
         this.outer.loadErrorMessage = message;
      }

   }
}
