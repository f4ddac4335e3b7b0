/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and URL, leaving artist,
 * album, genre and comment blank. Unlike the track-info callback, it calls access$5100 before
 * filling the fields rather than after setting infoDialogShown.
 */
package com.mivorio.dev403604.app370661;

final class Audio600208$18
implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio600208 activity;

    Audio600208$18(Audio600208 audio600208, AudioItem audioItem) {
        this.activity = audio600208;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio600208.access$4900(this.activity);
        Audio600208.access$5100(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio600208.access$4700(this.activity);
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}
