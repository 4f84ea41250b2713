/*
 * IntentService that loads a cache index file on its worker thread. readFile reads the whole file
 * as UTF-8 text and parses it with AudioCacheMap.fromJson. onHandleIntent turns the outcome into
 * one of three local broadcasts: LOADED, FILE_NOT_FOUND or ERROR. Each broadcast copies the
 * request's extras, so the receiver learns which file was loaded and what it asked for.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file of the app's files folder into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and replies LOADED. Requests are handled in the order they come,
 * so a load of the selected file ends before a merge sent right after it.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named file; null if it does not exist or cannot be parsed.
     */
    static AudioCacheMap readFile(Context context, String name) throws IOException
    {
        String text;
        try
        {
            InputStream in = context.openFileInput(name);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The loop ends when read returns -1 at end of stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                text = out.toString("UTF-8");
            }
            finally
            {
                // Closed in finally so a failed read does not leave the file open.
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file returns null, the same as unparsable text, so a caller cannot tell
            // the two apart.
            return null;
        }
        try
        {
            return AudioCacheMap.fromJson(text);
        }
        catch (JSONException | IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(P + "extra.FILENAME");
        String action;
        try
        {
            AudioCacheMap map = readFile(this, name);
            if (map != null)
            {
                // registered before LOADED goes out, since the reply's receiver looks it up
                AudioCacheService.putCacheMap(name, map);
                action = P + "AudioCacheLoader.broadcast.LOADED";
            }
            else
                action = P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            // Read failures and runtime errors register no map and answer ERROR.
            action = P + "AudioCacheLoader.broadcast.ERROR";
        }
        // echoes FILENAME and MERGE_AND_DELETE
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent.getExtras()));
    }
}
