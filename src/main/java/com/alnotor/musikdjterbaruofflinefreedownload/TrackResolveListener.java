package com.alnotor.musikdjterbaruofflinefreedownload;

final class TrackResolveListener implements ResultListener {
	final Audio610986 owner;
	final AudioItem item;
	
	TrackResolveListener(Audio610986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo result) {
		this.owner.onTrackInfoLoaded(this.item, result);		
	}

	@Override
	public final void onFailed(String url, int errorCode) {
		// Only these two error codes keep the url on the owner. Other failures are dropped
		// without any report.
		switch (errorCode) {
		case TrackResolveTask.ERROR_FORMAT:
		case TrackResolveTask.ERROR_FETCH:
			owner.lastBadHtml = url;
			break;
		default:
		}
	}	
}
