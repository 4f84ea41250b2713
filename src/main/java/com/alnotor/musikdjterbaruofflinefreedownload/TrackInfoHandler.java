/*
 * Callback that copies fetched track details onto the owner and opens the track info dialog. Title
 * and description come from the item; artist, album and year come from the result.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

final class TrackInfoHandler implements TrackInfoCallback {
	final Audio610986 owner;
	final AudioItem item;
	
	TrackInfoHandler(Audio610986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails result) {
		this.owner.removeDialog(Audio610986.DIALOG_WAITING_FOR_TRACK_INFO);
		this.owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year as empty strings.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {					
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
			
		this.owner.onShowTrackInfo();

		owner.showingTrackInfo = true;

		this.owner.onShowTrackInfoNoTemp();

		this.owner.showDialog(Audio610986.DIALOG_TRACK_INFO);	
	}	
}
