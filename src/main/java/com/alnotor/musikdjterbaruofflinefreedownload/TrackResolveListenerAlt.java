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
