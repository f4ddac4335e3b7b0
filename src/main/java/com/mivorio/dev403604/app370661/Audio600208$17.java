/*
 * Track-info callback for one AudioItem. It removes dialog 3, fills the activity's info fields
 * from the item and the result, sets infoDialogShown and shows dialog 2.
 */
package com.mivorio.dev403604.app370661;

final class Audio600208$17
implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio600208 activity;

    Audio600208$17(Audio600208 audio600208, AudioItem audioItem) {
        this.activity = audio600208;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio600208.access$4900(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre left blank. Title and
        // URL come from the item either way.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio600208.access$4700(this.activity);
        this.activity.infoDialogShown = true;
        Audio600208.access$5100(this.activity);
        this.activity.showDialog(2);
    }
}
