package com.alnotor.musikdjterbaruofflinefreedownload;

final class Audio610996$16 implements ResultListener {
	final Audio610996 owner;
	final AudioItem val$song;

	Audio610996$16(Audio610996 activity, AudioItem song) {
		owner = activity;
		val$song = song;
	}

	@Override
	public final void onResolved(ShoutcastInfo info) {
		owner.onTrackInfoReady(val$song, info);
	}

	@Override
	public final void onFailed(String html, int code) {
		// Only codes -3 and -1 store the HTML. Other codes keep the previous lastBadHtml.
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = html;
	}
}
