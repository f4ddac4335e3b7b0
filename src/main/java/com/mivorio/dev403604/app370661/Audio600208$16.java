/*
 * AudioLoader listener for one AudioItem that passes a loaded result, together with the item, to
 * Audio600208.access$3200.
 */
package com.mivorio.dev403604.app370661;

final class Audio600208$16
implements AudioLoader.Listener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio600208 activity;

    Audio600208$16(Audio600208 audio600208, AudioItem audioItem) {
        this.activity = audio600208;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedAudio loaded) {
        Audio600208.access$3200(this.activity, this.item, loaded);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 overwrite lastMessage; messages with any other code are discarded.
        if (code == -3 || code == -1) {
            this.activity.lastMessage = message;
        }
    }
}
