/*
 * Runs as a started service that fetches one URL into one file per start intent and reports the
 * outcome by local broadcast. onStartCommand either cancels, or wraps the intent in a Download,
 * adds it to the shared downloads list and hands it to a single worker thread. run() streams the
 * body into a .part file, renames it on success and broadcasts the outcome. Locking on the list
 * guards the list, each Download's started and cancelled flags, and lastStartId. That lock is how
 * cancel() on the main thread decides whether it or the worker sends the answer.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to exactly TO_PATH, one download at a time on its own worker
 * thread. Each download broadcasts DOWNLOADING, PROGRESS and then exactly one of DOWNLOADED,
 * CANCELLED or ERROR, with the request's extras. CANCEL is handled at once rather than queued
 * behind the running download, and is always answered.
 */
public class FileDownloader extends Service
{
    /**
     * Every action and extra name is this prefix plus a suffix, so senders and receivers must
     * build the same strings.
     */
    private static final String P = "com.alnotor.musikdjterbaruofflinefreedownload.";

    /**
     * Least time between two PROGRESS broadcasts, in ms.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * A single thread runs downloads strictly in submission order, so a new request waits behind
     * every earlier one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Downloads queued or running, oldest first. Also the lock for their flags and lastStartId.
     */
    private final List<Download> downloads = new ArrayList<>();

    /**
     * The newest start id; stopSelf(lastStartId) ends the service only if no later start has
     * arrived since.
     */
    private int lastStartId;

    /**
     * One request from queue to answer. started is set when the worker picks it up, and cancelled
     * is volatile because the copy loop reads it without the lock.
     */
    private final class Download implements Runnable
    {
        final Intent request;
        final String uri;
        boolean started;
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
            uri = request.getStringExtra(P + "extra.FROM_URI");
        }

        @Override
        public void run()
        {
            // The flags are checked and set under the same lock cancel() uses, so exactly one side
            // sees the download as not started.
            synchronized (downloads)
            {
                // already dropped from the queue and answered by cancel()
                if (cancelled)
                    return;
                started = true;
            }
            String toPath = request.getStringExtra(P + "extra.TO_PATH");
            // The body goes to a sibling file first, such as "/x/a.mp3.part" for TO_PATH
            // "/x/a.mp3". TO_PATH itself only appears through the rename after a complete copy.
            File temp = new File(toPath + ".part");
            send(echo(P + "FileDownloader.broadcast.DOWNLOADING", request));
            // This returns null both for a finished copy and for a copy stopped by cancel, so the
            // cancelled flag read below tells them apart.
            String error = download(temp);

            boolean wasCancelled;
            synchronized (downloads)
            {
                // from here on a CANCEL for this uri is answered by cancel() itself
                downloads.remove(this);
                wasCancelled = cancelled;
            }
            Intent reply;
            // A cancel takes precedence even if the copy had finished. The rename is attempted
            // only when there was no error, and a failed rename becomes ERROR with a "Cannot
            // write" message.
            if (wasCancelled)
                reply = echo(P + "FileDownloader.broadcast.CANCELLED", request);
            else if (error == null && temp.renameTo(new File(toPath)))
                reply = echo(P + "FileDownloader.broadcast.DOWNLOADED", request);
            else
                reply = echo(P + "FileDownloader.broadcast.ERROR", request)
                        .putExtra(P + "extra.ERROR_MESSAGE", (error != null) ? error : "Cannot write " + toPath);
            // This runs on every path; after a successful rename the .part file no longer exists,
            // so the call does nothing.
            temp.delete();
            send(reply);
            // This is called after the reply is sent, so the last broadcast precedes the stop
            // request.
            stopIfIdle();
        }

        /**
         * Fetches uri into temp; returns null when done or cancelled, else an error message.
         */
        private String download(File temp)
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
                // An Accept header is sent only when the request carries ACCEPT_HEADER.
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status other than 200 ends the download with a message such as "HTTP 404",
                // before any file is created.
                if (code != HttpURLConnection.HTTP_OK)
                    return "HTTP " + code;
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared. "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so list entries must be lower case and without parameters to match.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                    return "Unacceptable type " + type;

                // getContentLength() is -1 when the length is unknown, so TOTAL_BYTES of 0 means
                // the total is unknown.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                // Starting at 0 makes the first chunk always broadcast PROGRESS.
                long lastProgress = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try
                {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The cancelled flag is checked before each read. A cancel leaves the loop
                    // with a partial .part file, which run() deletes.
                    while (!cancelled && (n = in.read(buffer)) >= 0)
                    {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Chunks arriving at 0, 200, 600 and 900 ms broadcast at 0 and 600 only.
                        // The final byte count is not necessarily broadcast.
                        if (now - lastProgress >= PROGRESS_INTERVAL)
                        {
                            lastProgress = now;
                            send(echo(P + "FileDownloader.broadcast.PROGRESS", request)
                                    .putExtra(P + "extra.PROGRESS_BYTES", done)
                                    .putExtra(P + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
                return null;
            }
            catch (IOException e)
            {
                // Every I/O failure, including a malformed URL or a .part file that cannot be
                // opened, becomes the exception's class name and message.
                return e.toString();
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * All request extras are copied, so listeners can match any answer to its request by FROM_URI
     * or TO_PATH.
     */
    private static Intent echo(String action, Intent request)
    {
        return new Intent(action).putExtras(request.getExtras());
    }

    private void send(Intent intent)
    {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Stops a queued or running download of the request's uri. Only a running download answers
     * for itself; otherwise CANCELLED is sent here, even when nothing was queued.
     */
    private void cancel(Intent request)
    {
        // Only the first download with this uri is affected; later duplicates stay queued.
        String uri = request.getStringExtra(P + "extra.FROM_URI");
        Intent answer = request;
        synchronized (downloads)
        {
            for (Download d : downloads)
            {
                if (TextUtils.equals(d.uri, uri))
                {
                    d.cancelled = true;
                    // A running download only gets its flag set; its own run() leaves the copy
                    // loop and broadcasts CANCELLED.
                    if (d.started)
                    {
                        answer = null;
                    }
                    else
                    {
                        downloads.remove(d);
                        // The queued download's request is echoed, so receivers get its extras,
                        // such as TO_PATH, rather than those of the CANCEL intent.
                        answer = d.request;
                    }
                    break;
                }
            }
        }
        // When nothing matched, answer is still the CANCEL intent, so its own extras are echoed
        // back.
        if (answer != null)
            send(echo(P + "FileDownloader.broadcast.CANCELLED", answer));
    }

    private void stopIfIdle()
    {
        // The emptiness check and stopSelf happen under the lock that onStartCommand takes when it
        // records a start id and adds a download.
        synchronized (downloads)
        {
            // a start after lastStartId keeps the service running
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (downloads)
        {
            // The id is recorded before the intent is handled, so stopIfIdle always stops with the
            // newest id.
            lastStartId = startId;
        }
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            cancel(intent);
            stopIfIdle();
        }
        else
        {
            Download d = new Download(intent);
            synchronized (downloads)
            {
                // The download is listed before it is submitted, so any CANCEL processed after
                // this point can find it.
                downloads.add(d);
            }
            worker.execute(d);
        }
        // If the process is killed, the service is not restarted and unfinished downloads get no
        // answer.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // shutdown() accepts no new tasks but lets the running and queued ones finish.
        worker.shutdown();
        super.onDestroy();
    }
}
