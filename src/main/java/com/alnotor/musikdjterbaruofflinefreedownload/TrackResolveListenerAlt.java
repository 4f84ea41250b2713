package com.alnotor.musikdjterbaruofflinefreedownload;

final class TrackResolveListenerAlt implements ResultListener {
	final Audio610988 owner;
	final AudioItem item;
	
	TrackResolveListenerAlt(Audio610988 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(ShoutcastInfo result) {
		this.owner.showTrackInfo(item, result);		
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
