/*
 * Fills dialog 2 from the AudioItem alone. It drops dialog 3, ends the pending track request and
 * marks the shown track, then sets the title and path and blanks the rest. The fields are pushed
 * into the dialog text and the ready flag is set before dialog 2 is shown.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Fallback that shows dialog 2 with only the item's title and path. Every other info field is
 * blanked.
 */
final class Audioplayer_1611634982_7b06d8f347_ClearTrackInfoRunnable implements Runnable {
   final Audioplayer_1611634982_7b06d8f347 outer;
   final AudioItem item;

   Audioplayer_1611634982_7b06d8f347_ClearTrackInfoRunnable(Audioplayer_1611634982_7b06d8f347 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1611634982_7b06d8f347.clearPendingTrack(this.outer);
      // Unlike the dialog callback, the shown track is marked before the info fields are filled.
      Audioplayer_1611634982_7b06d8f347.notifyTrackChanged(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoPath = this.item.url;
      Audioplayer_1611634982_7b06d8f347.applyTrackFields(this.outer);
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
