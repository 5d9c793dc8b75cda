/*
 * Shows the track-info dialog for an item, taking artist, album and year from the received
 * TrackInfo and the title and description from the item.
 */
package com.app.thecarpentersalbumscollections;

final class TrackInfoCallback implements DialogCallback
{
   final Audioplayer_1611548574_43fc75f302 activity;
   
   final AudioItem item;
   
   TrackInfoCallback(Audioplayer_1611548574_43fc75f302 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public void onTrackInfo(TrackInfo trackInfo)
   {
      this.activity.removeDialog(3);
      this.activity.finishTrackInfoRequest();
      this.activity.dialogTitle = this.item.title;
      if (null != trackInfo)
      {
         this.activity.dialogArtist = trackInfo.artist;
         this.activity.dialogAlbum = trackInfo.album;
         this.activity.dialogYear = trackInfo.year;
      }
      else
      {
         // A null TrackInfo blanks these fields so values left from an earlier item do not show.
         this.activity.dialogArtist = "";
         this.activity.dialogAlbum = "";
         this.activity.dialogYear = "";         
      }
      this.activity.dialogComment = "";
      this.activity.dialogDescription = this.item.description;
      this.activity.fillTrackInfoDialog();
      this.activity.trackInfoDialogShown = true;
      // refreshTrackInfoState runs after trackInfoDialogShown is set, the reverse of the order in
      // ShowTrackInfoTask.
      this.activity.refreshTrackInfoState(); 
      this.activity.showDialog(2);
   }
}
