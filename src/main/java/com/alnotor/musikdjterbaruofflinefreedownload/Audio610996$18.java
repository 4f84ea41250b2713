package com.alnotor.musikdjterbaruofflinefreedownload;

final class Audio610996$18 implements Runnable {
	final Audio610996 owner;
	final AudioItem val$song;

	Audio610996$18(Audio610996 activity, AudioItem song) {
		owner = activity;
		val$song = song;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Same outcome as a null trackInfo in Audio610996$17, except that onShowTrackInfoNoTemp
		// runs before the fields are set.
		owner.onShowTrackInfoNoTemp();
		owner.trackInfoTitle = val$song.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$song.description;
		owner.onShowTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
