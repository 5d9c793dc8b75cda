/*
 * Turns the info fetched for one AudioItem into the outer activity's info fields. Dialog 3 is
 * dropped and the pending request ended first. The title and path always come from the item, while
 * artist, album and year come from the info when there is any. The fields then go into the dialog
 * text before the track is marked and dialog 2 is shown.
 */
package com.app.thecarpentersalbumscollections;

/**
 * Fills the outer activity's info fields from the fetched track info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1611634982_7b06d8f347_TrackInfoDialogCallback implements DialogCallback {
   final Audioplayer_1611634982_7b06d8f347 outer;
   final AudioItem item;

   Audioplayer_1611634982_7b06d8f347_TrackInfoDialogCallback(Audioplayer_1611634982_7b06d8f347 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_1611634982_7b06d8f347.clearPendingTrack(this.outer);
      // Taken from the item, not the info, so a title in the track's own metadata never reaches
      // the dialog.
      this.outer.infoTitle = this.item.title;
      // With no info, artist, album and year are blanked, so nothing from the previous track
      // remains.
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoYear = info.year;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoYear = "";
      }

      // The comment is always cleared here.
      this.outer.infoComment = "";
      this.outer.infoPath = this.item.url;
      Audioplayer_1611634982_7b06d8f347.applyTrackFields(this.outer);
      this.outer.trackInfoReady = true;
      Audioplayer_1611634982_7b06d8f347.notifyTrackChanged(this.outer);
      // Every info field and trackInfoReady is set before the dialog is shown.
      this.outer.showDialog(2);
   }
}
