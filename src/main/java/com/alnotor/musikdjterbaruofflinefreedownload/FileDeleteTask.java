/*
 * Deletes the file at one path on a background thread and reports on the main thread whether the
 * path is now free of a file.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path). A file that is already gone counts as
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Called on the main thread with the result.
     */
    interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback cb)
    {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first argument is used, so execute() needs at least one path; any further paths
        // are ignored.
        File f = new File(paths[0]);
        // exists() is checked first, so a missing path gives true without calling delete(). A
        // delete() that fails, such as on a non-empty directory, gives false.
        return !f.exists() || f.delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The callback is invoked unconditionally, so the constructor must be given a non-null
        // one.
        callback.onResult(success);
    }
}
