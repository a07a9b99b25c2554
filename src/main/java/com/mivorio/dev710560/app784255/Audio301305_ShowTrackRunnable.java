/*
 * Shows dialog 2 for one item using only its title and description, after removing dialog 3 and
 * clearing the pending task and pending item on Audio301305.
 */
package com.mivorio.dev710560.app784255;

final class Audio301305_ShowTrackRunnable
implements Runnable {
    final AudioItem item;
    final Audio301305 audio;


    Audio301305_ShowTrackRunnable(Audio301305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // These fields are blanked rather than left alone, so values from an earlier item do not
        // appear in dialog 2.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
