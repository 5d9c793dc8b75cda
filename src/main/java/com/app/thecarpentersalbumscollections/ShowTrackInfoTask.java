/*
 * Shows the track-info dialog for an item built from the item's own title and description alone.
 */
package com.app.thecarpentersalbumscollections;

final class ShowTrackInfoTask implements Runnable
{
   final Audioplayer_1611548574_43fc75f302 activity;
   
   final AudioItem item;
   
   ShowTrackInfoTask(Audioplayer_1611548574_43fc75f302 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void run()
   {
      // The request is finished and state refreshed before the dialog fields are set, the reverse
      // of TrackInfoCallback, which refreshes afterwards.
      this.activity.removeDialog(3);
      this.activity.finishTrackInfoRequest();
      this.activity.refreshTrackInfoState();
      
      this.activity.dialogTitle = this.item.title;
      // Artist, album, year and comment are blanked so values left from an earlier item do not
      // show.
      this.activity.dialogArtist = "";
      this.activity.dialogAlbum = "";
      this.activity.dialogYear = "";
      this.activity.dialogComment = "";
      this.activity.dialogDescription = this.item.description;
      this.activity.fillTrackInfoDialog();
      this.activity.trackInfoDialogShown = true;
      
      this.activity.showDialog(2);
   }
}
