/*
 * Passes TrackResolveTask's outcome to Audio610996. A resolved ShoutcastInfo goes to
 * onTrackInfoReady together with the song it was asked for, while a failure may record the url in
 * lastBadHtml.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

final class Audio610996_TrackResolveListener implements ResultListener {
	final Audio610996 owner;
	final AudioItem song;

	Audio610996_TrackResolveListener(Audio610996 activity, AudioItem song) {
		owner = activity;
		this.song = song;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		// The song is the one captured when the listener was made, not whatever is current when
		// the result arrives.
		owner.onTrackInfoReady(song, info);
	}

	@Override
	public final void onFailed(String url, int code) {
		// Only these two codes store the url. Other codes keep the previous lastBadHtml.
		if ((code == TrackResolveTask.ERROR_FORMAT) || (code == TrackResolveTask.ERROR_FETCH))
			owner.lastBadHtml = url;
	}
}
