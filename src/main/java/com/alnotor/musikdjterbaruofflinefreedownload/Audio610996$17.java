package com.alnotor.musikdjterbaruofflinefreedownload;

final class Audio610996$17 implements TrackInfoCallback {
	final Audio610996 owner;
	final AudioItem val$song;

	Audio610996$17(Audio610996 activity, AudioItem song) {
		owner = activity;
		val$song = song;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = val$song.title;

		// A null trackInfo still shows dialog 2, with artist, album and year blank. Title and
		// description always come from the song.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$song.description;
		owner.onShowTrackInfo();
		owner.showingTrackInfo = true;
		owner.onShowTrackInfoNoTemp();
		owner.showDialog(2);
	}
}
