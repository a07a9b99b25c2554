package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map from the app file FILENAME and broadcasts it as AUDIO_CACHE in LOADED, or ERROR.
 * A file not written yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
		Intent result = new Intent("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.LOADED");
		try (InputStream in = openFileInput(filename)) {
			result.putExtra("com.mivorio.dev710560.app784255.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
		} catch (FileNotFoundException e) {
			result.putExtra("com.mivorio.dev710560.app784255.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			result.setAction("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
