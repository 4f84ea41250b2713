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
	public final void onFailed(String pageHtml, int errorCode) {
		// Only error codes -3 and -1 keep the page HTML on the owner. Other failures are dropped
		// without any report.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = pageHtml;
			break;
		default:
		}
	}	
}
