/*
 * Runs on the IntentService worker thread. It takes the map from the intent, serializes it into
 * private app storage under the given name, and broadcasts the outcome together with that name, so
 * receivers can tell which file it concerns.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map it is given to the app file FILENAME and broadcasts SAVED, or ERROR,
 * with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev710560.app784255.extra.AUDIO_CACHE");
		Intent result = new Intent("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.SAVED");
		// MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
		// stream whether or not the write fails.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
