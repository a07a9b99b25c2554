package com.mivorio.dev710560.app784255;

final class Audio301299$18 implements Runnable {
	final Audio301299 outer;
	final AudioItem item;

	Audio301299$18(Audio301299 activity, AudioItem i) {
		outer = activity;
		item = i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio301299.access$5100(outer);
		Audio301299.access$5300(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;

		Audio301299.access$4900(outer);
		
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
