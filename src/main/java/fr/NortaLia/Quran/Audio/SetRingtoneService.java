/*
 * Requests run one at a time on the IntentService worker thread. onHandleIntent picks a folder, a
 * media store column and a label for the type, and refuses a missing item, a live stream or
 * unmounted storage. It then runs copy, register and the default-sound update in that order. Each
 * refusal or caught failure ends in one ERROR broadcast and a success in one RINGTONE_SET
 * broadcast, all built by answer.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (from the
 * assets, or downloads it) into the matching public folder of the external storage, registers
 * the copy in the media store and sets it as default. Answers with a RINGTONE_SET broadcast, or
 * an ERROR broadcast carrying a message. Live streams are refused.
 */
public class SetRingtoneService extends IntentService {
	
	private static final String TAG = "SetRingtoneService";
	
	/**
	 * Request extras: the AudioItem parcel, the assets folder of its playlist, and a
	 * RingtoneManager type.
	 */
	static final String AUDIO_ITEM = "fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "fr.NortaLia.Quran.Audio.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_TYPE";
	
	static final String RINGTONE_SET = "fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE";
	
	/**
	 * Used as both the connect and the read timeout of a download, 15 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	
	public SetRingtoneService()
	{
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type extra means TYPE_RINGTONE, and any value other than notification or alarm
		// falls into the default branch as well.
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		final String directory;
		final String column;
		final int typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.Media.IS_NOTIFICATION;
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.Media.IS_ALARM;
				typeName = R.string.alarm_sound;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.Media.IS_RINGTONE;
				typeName = R.string.ringtone;
				break;
		}
		// A null item gets the live-stream message too; returning here also keeps item non-null
		// for the rest of the method, including the catch.
		if (item == null || item.getSource().isLiveStream())
		{
			answerError(getString(R.string.unable_to_set_live_stream, getString(typeName)));
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			answerError(getString(R.string.unable_to_set_no_external_storage, getString(typeName)));
			return;
		}
		try
		{
			final File file = copy(item, intent.getStringExtra(AUDIO_FOLDER),
				Environment.getExternalStoragePublicDirectory(directory));
			// Registering comes before setting the default because the default is stored as the
			// media store URI of the copy.
			final Uri uri = register(file, item, column);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// Android ignores a file whose type the media store does not know as audio.
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			{
				// Thrown so that this check fails through the same catch and message as a copy or
				// media store failure.
				throw new IOException("the default sound is not " + uri);
			}
			sendBroadcast(answer(RINGTONE_SET));
		}
		catch (IOException | SecurityException e)
		{
			Log.w(TAG, "cannot set " + item.getUri() + " as sound type " + type, e);
			answerError(getString(R.string.unable_to_set_sound, getString(typeName)));
		}
	}
	
	/**
	 * Copies a bundled track from the assets folder, or downloads a remote one, into a folder.
	 * 
	 * @return the copy, named as the track's file
	 */
	private File copy(AudioItem item, String folder, File directory) throws IOException
	{
		// The copy is named after the last path segment of the track URI: a URI ending in
		// /sounds/a.mp3 gives a.mp3, and an existing file of that name is overwritten.
		final String name = Uri.parse(item.getUri()).getLastPathSegment();
		// mkdirs runs only when the folder is missing, and a failed creation is reported the same
		// way as a missing name.
		if (name == null || (!directory.isDirectory() && !directory.mkdirs()))
		{
			throw new IOException("no place for " + item.getUri() + " in " + directory);
		}
		final File file = new File(directory, name);
		final InputStream in;
		if (item.isAsset())
		{
			in = getAssets().open(folder + "/" + item.getUri());
		}
		else
		{
			final HttpURLConnection connection =
				(HttpURLConnection) new URL(item.getUri()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// getResponseCode sends the request; any answer other than 200 closes the connection
			// and fails.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				connection.disconnect();
				throw new IOException(item.getUri() + " answers " + connection.getResponseCode());
			}
			in = connection.getInputStream();
		}
		// A failed read or write deletes the partial copy and rethrows; the input stream is closed
		// on every path.
		try
		{
			final OutputStream out = new FileOutputStream(file);
			try
			{
				final byte[] buffer = new byte[8192];
				// read returns -1 at end of stream, and only count bytes are written because the
				// last read seldom fills the 8192-byte buffer.
				for (int count = in.read(buffer); count != -1; count = in.read(buffer))
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			file.delete();
			throw e;
		}
		finally
		{
			in.close();
		}
		return file;
	}
	
	/**
	 * Enters the copy in the media store as a sound of one kind (column IS_RINGTONE,
	 * IS_NOTIFICATION or IS_ALARM), replacing an earlier entry of the same file.
	 */
	private Uri register(File file, AudioItem item, String column) throws IOException
	{
		final String path = file.getAbsolutePath();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.toString());
		// getFileExtensionFromUrl takes the extension from the name, so a.mp3 gives mp3 and then
		// audio/mpeg; an unknown extension leaves MIME_TYPE unset.
		final String mimeType = MimeTypeMap.getSingleton()
			.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		if (mimeType != null)
		{
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// Only the chosen kind's column is set to true, and the row is marked as not music.
		values.put(column, true);
		final ContentResolver resolver = getContentResolver();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removing any earlier row with the same DATA path first keeps one entry per file, so
		// repeated requests for the same track add no rows.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		final Uri uri = resolver.insert(table, values);
		if (uri == null)
		{
			throw new IOException("the media store refuses " + path);
		}
		return uri;
	}
	
	private void answerError(String message)
	{
		sendBroadcast(answer(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}
	
	private Intent answer(String action)
	{
		// setPackage keeps the broadcast inside this app, and receivers must list CATEGORY_DEFAULT
		// in their filters to match it.
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}
}
