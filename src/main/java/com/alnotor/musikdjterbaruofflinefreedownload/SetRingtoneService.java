/*
 * Runs each request on the IntentService worker thread in three steps: fetch copies the track into
 * a public storage folder chosen by the type, addToMediaStore registers that file with the flag
 * for the type, and RingtoneManager makes the new content uri the default. Any IOException or
 * RuntimeException in the chain leaves the action at ERROR, and exactly one broadcast is sent per
 * intent. getDirectoryType and getFlagColumn map the same three types, both falling back to
 * ringtone.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. It is started with an
 * explicit intent and no action, with the extras AUDIO_ITEM (an AudioItem), AUDIO_FOLDER (the
 * asset folder of the playlist, nullable) and RINGTONE_TYPE (a RingtoneManager TYPE_ constant).
 * The screens have checked storage, the live flag and the permissions. The outcome is the local
 * broadcast RINGTONE_SET or ERROR, without extras.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions are this prefix plus a name, e.g. PREFIX + "ERROR"; senders and
     * receivers must build the same strings.
     */
    private static final String PREFIX = "com.alnotor.musikdjterbaruofflinefreedownload.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Used for both the connect and the read timeout, so a server that stalls for 10 seconds fails
     * the request instead of blocking the worker.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, which both helper switches also use as their
        // default.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as the error action and changes only after all three steps succeed, so any thrown
        // exception leaves ERROR.
        String action = BROADCAST_ERROR;
        try {
            File file = fetch(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the asset folder/uri, or downloads the remote uri, into the public folder for the
     * type, under the last segment of the uri. A partly written file is deleted.
     */
    private File fetch(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            // A null or empty folder means the uri is a path from the assets root; folder "pl"
            // with uri "a.mp3" opens "pl/a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request; any code other than 200 fails, and the connection
            // is closed here because the finally below has not been entered yet.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }

        // The outer try owns in and the connection, the inner one owns out, so each is closed on
        // every path once it is opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Only an IOException deletes the partial file, and it is rethrown so onHandleIntent
            // reports ERROR.
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Replaces any MediaStore row of the file with a new one flagged for the type, and returns
     * the uri of the new row.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deletes rows whose DATA column equals the path, so a repeated request leaves a single
        // row for the file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });

        String name = file.getName();
        // Takes everything after the last dot, lower-cased for the MIME lookup: "Song.MP3" gives
        // "mp3"; with no dot, lastIndexOf is -1 and the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag for the requested type is set; e.g. TYPE_ALARM sets IS_ALARM.
        values.put(getFlagColumn(type), true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(contentUri, values);
        // A null uri means the insert failed; throwing here keeps setActualDefaultRingtoneUri from
        // receiving null.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /**
     * TYPE_NOTIFICATION maps to the Notifications folder and TYPE_ALARM to Alarms; any other
     * value, such as TYPE_ALL, maps to Ringtones.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Must match getDirectoryType case for case, so the folder and the MediaStore flag describe
     * the same type.
     */
    private static String getFlagColumn(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
