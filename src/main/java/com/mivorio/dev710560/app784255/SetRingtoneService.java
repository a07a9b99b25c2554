/*
 * Handles one intent at a time on the IntentService's worker thread. The order of steps is: choose
 * the folder, describe the media-store row, open the source, insert the row, copy the bytes, then
 * set the default. Any IOException or RuntimeException on the way turns the broadcast into ERROR.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes AUDIO_ITEM (an asset in AUDIO_FOLDER, or a remote file) the default sound of
 * RINGTONE_TYPE (a RingtoneManager type): copies it to the matching folder of shared storage, adds
 * it to the media store and sets it, then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix shared by the extra keys and by both broadcast actions.
	 */
	private static final String P = "com.mivorio.dev710560.app784255.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// Without this extra the sound becomes the phone ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(P + "RINGTONE_SET");
		try {
			// TYPE_ALARM goes to the Alarms folder and TYPE_NOTIFICATION to Notifications; every
			// other type, TYPE_RINGTONE included, goes to Ringtones.
			String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The file keeps the source's own name: for a uri of "tones/click.mp3" the name is
			// "click.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			// With folder "sounds" and uri "click.mp3" the asset path is "sounds/click.mp3"; a
			// null or empty folder leaves the uri unchanged.
			String asset = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only the flag for the chosen type is true. A type other than these three sets all
			// three flags false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the folder it is given.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			} else {
				// Before Q the full file path goes in DATA, so the folder is created first; the
				// result of mkdirs is not checked.
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			// The source is opened before the insert, so a missing asset or an unreachable URL
			// fails before any media-store row exists.
			try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null row from insert goes to the outer catch, which broadcasts ERROR.
				if (uri == null) throw new IOException("Not added to the media store: " + name);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				} catch (IOException | RuntimeException e) {
					// Deletes the row written so far, so no empty or cut-off entry stays in the
					// media store. The exception is then rethrown to the outer catch.
					getContentResolver().delete(uri, null, null);
					throw e;
				}
				// Reached only after every byte has been copied.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Only the action changes, so the category below is added on success and on failure
			// alike.
			result.setAction(P + "ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
