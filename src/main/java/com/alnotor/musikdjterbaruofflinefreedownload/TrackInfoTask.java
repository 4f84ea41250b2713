package com.alnotor.musikdjterbaruofflinefreedownload;

import android.os.AsyncTask;

/**
 * The common base of the track information lookups: TrackResolveTask for a live stream, and
 * AssetMetadataTask and RemoteMetadataTask for the tags of a file. The screens keep the running
 * lookup in their raw-typed pendingTask and cancel it when the waiting dialog is cancelled; a
 * cancelled lookup reports nothing, since AsyncTask then skips onPostExecute.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
