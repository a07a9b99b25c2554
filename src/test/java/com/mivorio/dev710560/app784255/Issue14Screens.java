package com.mivorio.dev710560.app784255;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The screens of issue 14 as Issue10Screens drives them, for those whose tag listener shows the
 * file's genre where the others show its year.
 */
abstract class Issue14Screens<T extends Activity> extends Issue10Screens<T> {

	Issue14Screens(Class<T> type, String title) {
		super(type, title);
	}

	/**
	 * The track info of the asset, the remote file (tagged The Testers, 2024, Sine) and the live
	 * stream, "|" after each.
	 */
	String trackInfoOfEachKind14() throws Exception {
		DataSource remote = DataSource.toDataSource("http://localhost:8765/tone.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Sine");
		open();
		StringBuilder s = new StringBuilder();
		for (int row = 0; row < 3; row++) {
			pick(row, "Track info");
			s.append(trackInfo()).append("|");
		}
		return s.toString();
	}
}
