package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class TrackInfoErrorTask
implements Runnable {
    final Audio301286 owner;

    TrackInfoErrorTask(Audio301286 audio301286) {
        this.owner = audio301286;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
