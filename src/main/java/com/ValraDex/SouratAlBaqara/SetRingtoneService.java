/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type. setSound then picks the public folder, opens the audio from assets or
 * the network, registers a media-store row and makes that row the default for the type. copy
 * streams the bytes and closes both streams. Any IOException or SecurityException is caught and
 * ends as the error broadcast, which goes out through LocalBroadcastManager and so reaches only
 * this app's receivers.
 */
package com.ValraDex.SouratAlBaqara;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into the
 * matching public folder, adds the copy to the media store and sets it as the default. Broadcasts
 * RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.ValraDex.SouratAlBaqara.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE, so an intent carrying only the item sets the
		// phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean set = false;
		try {
			set = setSound(item, folder, type);
		}
		catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
	}

	/**
	 * Returns false when the media store refuses the row, while I/O failures propagate to
	 * onHandleIntent. Any type other than notification or alarm gets the ringtones folder, but the
	 * IS_ flags below each match one exact type.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		else if (type == RingtoneManager.TYPE_ALARM)
			directory = Environment.DIRECTORY_ALARMS;
		else
			directory = Environment.DIRECTORY_RINGTONES;
		// The copy is named after the url's last path segment, so "a/b/verses_1_5.wav" gives
		// "verses_1_5.wav"; on the older-release branch the same name copied again overwrites the
		// earlier file.
		String name = Uri.parse(item.url).getLastPathSegment();

		InputStream in;
		// Asset urls are paths inside the app's assets, placed under the folder when one is given:
		// folder "Audio61698" with url "verses_1_5.wav" opens "Audio61698/verses_1_5.wav".
		if (item.isAsset())
			in = getAssets().open(!TextUtils.isEmpty(folder) ? folder + "/" + item.url : item.url);
		else
			in = new URL(item.url).openConnection().getInputStream();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, !TextUtils.isEmpty(item.title) ? item.title : name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store makes the file in the public folder and the copy is written through it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The input stream was opened above, so it is closed here before giving up.
			if (uri == null) {
				in.close();
				return false;
			}
			copy(in, resolver.openOutputStream(uri));
		}
		else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			// The copy is written first, so the row inserted after it points at the finished file.
			copy(in, new FileOutputStream(file));
			// The media store keeps one row per file: a row left from an earlier copy goes first.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			uri = resolver.insert(table, values);
			if (uri == null)
				return false;
		}

		// This is reached only once a row exists, because both branches return false on a null
		// uri, so the default is never set to null.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * The nested finally blocks close the output first and the input last, even when reading,
	 * writing or the first close throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}
}
