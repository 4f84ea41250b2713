package com.alnotor.musikdjterbaruofflinefreedownload;

final class TrackInfoFallback implements Runnable {
	final Audio610986 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio610986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3: getting track info, dialog 2: track info
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Unlike TrackInfoHandler, onShowTrackInfoNoTemp runs here before the fields are filled
		// and before showingTrackInfo is set.
		this.owner.onShowTrackInfoNoTemp();

		// Only the title and description are known, so every other field is left empty.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		this.owner.onShowTrackInfo();

		owner.showingTrackInfo = true;
			
		this.owner.showDialog(2);
	}
}
