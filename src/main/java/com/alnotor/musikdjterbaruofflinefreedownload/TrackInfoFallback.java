/*
 * Runnable that opens the track info dialog from the item alone, using its title and description,
 * with artist, album, year and Shoutcast fields set to empty strings.
 */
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
		this.owner.removeDialog(Audio610986.DIALOG_WAITING_FOR_TRACK_INFO);
		this.owner.clearTrackInfo();
		// Called before the fields are assigned, unlike in the details callback.
		this.owner.onShowTrackInfoNoTemp();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		this.owner.onShowTrackInfo();

		owner.showingTrackInfo = true;
			
		this.owner.showDialog(Audio610986.DIALOG_TRACK_INFO);
	}
}
